/*
 * Defines per-repository operations on an index and its storage: filtered reading, writing through
 * one or more index descriptors, and edits of row masks or stored data.
 */
package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.index.command.ModifyIndexCommand;
import com.jalrenor.ph.index.command.ModifyStorageCommand;
import com.jalrenor.ph.index.descriptor.IndexDescriptor;

import java.io.IOException;
import java.util.List;

public interface IndexedStorage<T extends IndexedData> {
    IndexedStorageReader getReader(String repoKey, String indexName, IndexDataFilter dataFilter, int bufferSize) throws PackageException, IOException;

    IndexedStorageWriter<T> getWriter(String repoKey, List<IndexDescriptor<T>> storageName) throws IOException, PackageException;

    void editMask(String repoKey, String indexName, List<ModifyIndexCommand> command) throws IOException, PackageException;

    void editStorage(String repoKey, String indexName, List<ModifyStorageCommand<T>> command) throws IOException, PackageException;

    /**
     * Writes every block from the provider in one pass and reports failures only as
     * PackageException.
     */
    void writeAll(String repoKey, List<IndexDescriptor<T>> indexDescriptors, IndexedDataProvider<T> storageBlockProvider) throws PackageException;
}
