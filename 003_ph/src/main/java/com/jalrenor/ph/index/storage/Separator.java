/*
 * Emits separator bytes between results. It stays idle until reset arms it, then hands out its
 * UTF-8 bytes across as many reads as the buffers allow.
 */
package com.jalrenor.ph.index.storage;

import java.nio.charset.StandardCharsets;

public class Separator {
    private final byte[] separatorArray;
    private int pointer;

    public Separator(String sep) {
        this.separatorArray = sep.getBytes(StandardCharsets.UTF_8);
        // -1 keeps the separator inactive until the first reset
        this.pointer = -1;
    }

    public void reset() {
        pointer = 0;
    }

    public int read(byte[] b, int offset, int length) {
        if (pointer >= separatorArray.length){
            return -1;
        }
        int toRead = Math.min(b.length - offset, length);
        toRead = Math.min(toRead, separatorArray.length - pointer);
        System.arraycopy(separatorArray, pointer, b, offset, toRead);
        pointer += toRead;
        return toRead;
    }

    /**
     * True only between a reset and the point where every separator byte has been written.
     */
    public boolean isReady() {
        return pointer != -1 && pointer < separatorArray.length;
    }
}
