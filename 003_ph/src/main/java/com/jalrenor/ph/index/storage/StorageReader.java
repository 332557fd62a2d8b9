/*
 * Reads or skips bytes of a storage file, with reads placing data into a caller's array at a given
 * offset.
 */
package com.jalrenor.ph.index.storage;

import java.io.Closeable;
import java.io.IOException;

public interface StorageReader extends Closeable {
    int read(long reference, int size, int offset, byte[] bytes) throws IOException;
    void skip(int size) throws IOException;
}
