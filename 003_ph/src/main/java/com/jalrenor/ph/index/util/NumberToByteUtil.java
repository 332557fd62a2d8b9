/*
 * Packs int and long values into big-endian byte arrays of three and five bytes and rebuilds them,
 * so only the low 24 or 40 bits are written.
 */
package com.jalrenor.ph.index.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class NumberToByteUtil {
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Only the low four bits of the first byte are kept, so results lie in 0..0xFFFFF; for
     * example, bytes 0x01, 0x23, 0x45 give 0x12345.
     */
    public static int bytesToInt(byte sevenAndFirstEightBits,
                                 byte secondEightBits, byte lastEightBits) {
        return (lastEightBits & 0xFF)
                | ((secondEightBits & 0xFF) << 8)
                | ((sevenAndFirstEightBits & 0x0F) << 16);
    }

    public static byte[] longToBytes(long value) {
        return new byte[]{(byte) (value >> 32), (byte) (value >> 24), (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value};
    }

    /**
     * Each byte is masked to 0..255 before shifting, so the result is an unsigned 40-bit value
     * that is never negative.
     */
    public static long bytesToLong(byte fifthByte, byte fourthByte, byte thirdByte, byte secondByte, byte firstByte) {
        return ((long) (firstByte & 0xFF))
                | ((long) (secondByte & 0xFF) << 8)
                | ((long) (thirdByte & 0xFF) << 16)
                | ((long) (fourthByte & 0xFF) << 24)
                | (((long) (fifthByte & 0xFF)) << 32);
    }
}
