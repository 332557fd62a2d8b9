/*
 * Sets and tests status flags packed into one byte. Deleted and yanked are independent bits, and
 * ADDED is the empty mask.
 */
package com.jalrenor.ph.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class BitMaskUtils {
    public static final byte ADDED = 0b00000000;
    public static final byte DELETED = 0b01000000;
    public static final byte YANKED = 0b00000001;

    public static byte markDeleted(byte mask) {
        return (byte) (mask | DELETED);
    }

    public static boolean isDeleted(byte mask) {
        // Example: markDeleted(markYanked(ADDED)) gives 0b01000001, for which isDeleted and
        // isYanked are both true.
        return (byte) (mask & DELETED) == DELETED;
    }

    public static byte markYanked(byte mask) {
        return (byte) (mask | YANKED);
    }

    public static boolean isYanked(byte mask) {
        return (byte) (mask & YANKED) == YANKED;
    }
}
