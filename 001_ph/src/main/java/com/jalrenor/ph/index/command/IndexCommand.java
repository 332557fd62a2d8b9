package com.jalrenor.ph.index.command;

import com.jalrenor.ph.index.storage.IndexedData;

/**
 * An interface marker for commands
 *
 * @param <T> the type of indexed data
 */
public interface IndexCommand<T extends IndexedData> {
}
