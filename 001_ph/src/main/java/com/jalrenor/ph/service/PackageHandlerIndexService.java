/*
 * Manages per-repository indexes identified by a repository key and an index name. It creates them
 * from an IndexedDataProvider according to IndexDescriptor definitions, applies lists of
 * IndexCommand updates, checks existence, deletes several by name in one call, and reads them
 * through an IndexedStorageReader filtered by an IndexDataFilter. The type parameter T ties
 * provider, descriptors and commands to the same IndexedData subtype. Updates and reads locate an
 * index by the same key and name pair used at creation.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.index.command.IndexCommand;
import com.jalrenor.ph.index.descriptor.IndexDescriptor;
import com.jalrenor.ph.index.storage.IndexDataFilter;
import com.jalrenor.ph.index.storage.IndexedData;
import com.jalrenor.ph.index.storage.IndexedDataProvider;
import com.jalrenor.ph.index.storage.IndexedStorageReader;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * read takes a page size, which sets the page length used by the returned reader. It can throw
 * IOException as well as PackageException, as can updateIndex.
 */
public interface PackageHandlerIndexService {

    /**
     * Creates indexes for the specified repository from the data of the provided data provider.
     *
     * @param repoKey The repository key to create the index for
     * @param dataProvider The provider that supplies the data to index
     * @param indexes The indexes to create
     * @param <T> The type of indexed data used by the storage and provider
     * @throws PackageException If an error occurs during index creation
     */
    <T extends IndexedData> void createIndexes(String repoKey, IndexedDataProvider<T> dataProvider, List<IndexDescriptor<T>> indexes) throws PackageException;

    /**
     * Deletes indexes of the specified repository.
     *
     * @param repoKey The repository key of the index to delete
     * @param indexName The names of the indexes to delete
     */
    void deleteIndexes(String repoKey, List<String> indexName) throws PackageException;

    /**
     * Updates an index for the specified repository and index name with the given commands.
     *
     * @param repoKey The repository key of the index to update
     * @param indexName The name of the index to update
     * @param commands The index commands to update
     * @param <T> The type of indexed data used by the storage and provider
     * @throws IOException If an error occurs during the update
     * @throws PackageException If an error occurs during the update
     */
    <T extends IndexedData> void updateIndex(String repoKey, String indexName, List<IndexCommand<T>> commands) throws IOException, PackageException;

    /**
     * Checks if an index exists for the specified repository and index name.
     *
     * @param repoKey The repository key to check
     * @param indexName The name of the index to check
     * @return true if the index exists, false otherwise
     */
    boolean indexExists(String repoKey, String indexName) throws PackageException;

    <T extends IndexedData> IndexedStorageReader read(String repoKey, String indexName, IndexDataFilter filter, int pageSize) throws PackageException, IOException;

    /**
     * One of two reindex helpers. This one takes a stream of artifacts, a per-artifact consumer
     * and a parallelization count on the supplied executor. The overload takes map entries, each a
     * key with its artifact list, plus a core count, and only the overload declares
     * PackageException.
     */
    void handleParallelReindex(ExecutorService executors, Stream<PackageArtifact> componentArtifactStream, int parallelization, Consumer<PackageArtifact> artifactsToIndexConsumer);

    <T> void handleParallelReindex(ExecutorService executor, Map<T, List<PackageArtifact>> model, int cores, Consumer<Map.Entry<T, List<PackageArtifact>>> entryConsumer) throws PackageException;

}
