/*
 * Writes indexed data into storage and its indexes, either one block at a time or all at once from
 * a provider.
 */
package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.acl.exception.PackageException;

import java.io.Closeable;
import java.io.IOException;

public interface IndexedStorageWriter<T extends IndexedData> extends Closeable {
    void addDataBlock(T indexedData) throws IOException, PackageException;

    void writeAll(IndexedDataProvider<T> storageBlockProvider) throws PackageException;
}
