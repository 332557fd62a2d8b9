/*
 * Pairs one item to store with the extractor that derives its index key; it holds no logic, only
 * Lombok-generated getters and a constructor.
 */
package com.jalrenor.ph.index.command;

import com.jalrenor.ph.index.descriptor.IndexKeyExtractor;
import com.jalrenor.ph.index.storage.IndexedData;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Adds the indexed data to the storage.
 *
 * @param <T> the type of indexed data
 */
@Getter
@AllArgsConstructor
public class AddCommand<T extends IndexedData> implements ModifyStorageCommand<T> {
    private final IndexKeyExtractor<T> keyExtractor;
    private final T indexedData;
}
