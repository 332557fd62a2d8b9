package com.jalrenor.ph.index.command;

import com.jalrenor.ph.index.storage.IndexedData;

/**
 * Operation over the indexed data in the underlying storage.
 *
 * @param <T> type of the indexed data
 */
public interface ModifyStorageCommand<T extends IndexedData> extends IndexCommand<T> {
}
