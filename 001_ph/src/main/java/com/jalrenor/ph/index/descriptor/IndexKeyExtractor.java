/*
 * Strategy that maps one indexed item to the string key it is stored under in an index.
 */
package com.jalrenor.ph.index.descriptor;

import com.jalrenor.ph.index.storage.IndexedData;

/**
 * The strategy to find the key for the indexed data
 *
 * @param <T> the type of indexed data supported
 */
public interface IndexKeyExtractor<T extends IndexedData> {
    String extractKey(T indexedData);
}
