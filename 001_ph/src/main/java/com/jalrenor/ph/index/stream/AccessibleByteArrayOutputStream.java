/*
 * Lets callers fill the stream's internal array directly and then set the count of valid bytes.
 */
package com.jalrenor.ph.index.stream;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream with accessible internal buffer.
 */
public class AccessibleByteArrayOutputStream extends ByteArrayOutputStream {
    public AccessibleByteArrayOutputStream(int size) {
        super(size);
    }

    public byte[] getBuff() {
        return buf;
    }

    /**
     * Allows setting the count.
     *
     * @param readBytes count to set.
     */
    public void updateCount(int readBytes) {
        // The value must stay between 0 and getBuff().length, or later toByteArray calls overrun.
        count = readBytes;
    }
}
