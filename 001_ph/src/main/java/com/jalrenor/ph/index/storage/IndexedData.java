/*
 * Anything stored in an index must render itself as raw bytes.
 */
package com.jalrenor.ph.index.storage;

/**
 * Bytes representing the data to index.
 */
public interface IndexedData {
    byte[] serialize();
}
