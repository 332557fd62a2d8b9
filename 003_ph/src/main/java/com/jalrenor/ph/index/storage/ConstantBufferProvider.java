/*
 * Hands out the UTF-8 bytes of a fixed string once, across as many read calls as the caller's
 * buffers need, then returns -1 like an exhausted stream.
 */
package com.jalrenor.ph.index.storage;

import java.nio.charset.StandardCharsets;

public class ConstantBufferProvider {
    private final byte[] buffer;
    private int position;

    public ConstantBufferProvider(String prefix) {
        this.buffer = prefix.getBytes(StandardCharsets.UTF_8);
        this.position = 0;
    }

    public int read(byte[] b, int offset, int length) {
        if (position >= buffer.length) {
            return -1;
        } else if (b.length != 0 && length != 0) {
            if (offset >= b.length) {
                throw new IllegalArgumentException("The offset field can't be greater than array length");
            } else if (length < 0) {
                throw new IllegalArgumentException("The length field can't be negative");
            } else {
                int toRead = Math.min(b.length - offset, length);
                // Copies only what is left; for example, a 5-byte string read through a 3-byte
                // buffer gives 3, then 2, then -1.
                toRead = Math.min(this.buffer.length - position, toRead);
                System.arraycopy(buffer, position, b, offset, toRead);
                position += toRead;
                return toRead;
            }
        } else {
            return 0;
        }
    }
}
