/*
 * Runs index and storage work for a repository. Each create, update and read call validates its
 * arguments, builds a new IndexedStorageImpl from the first three injected services and runs the
 * storage call inside securityService.callAsSystem. Delete and exists checks skip the storage
 * object and go straight to repositoryService with paths from IndexPathUtil. No storage object
 * outlives a call, so calls share no state. The two handleParallelReindex overloads hand items to
 * an executor, cap how many run at once with a semaphore, then wait for every task and log
 * failures instead of rethrowing them.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.index.command.IndexCommand;
import com.jalrenor.ph.index.command.ModifyIndexCommand;
import com.jalrenor.ph.index.command.ModifyStorageCommand;
import com.jalrenor.ph.index.descriptor.IndexDescriptor;
import com.jalrenor.ph.index.storage.IndexDataFilter;
import com.jalrenor.ph.index.storage.IndexedData;
import com.jalrenor.ph.index.storage.IndexedDataProvider;
import com.jalrenor.ph.index.storage.IndexedStorage;
import com.jalrenor.ph.index.storage.IndexedStorageImpl;
import com.jalrenor.ph.index.storage.IndexedStorageReader;
import com.jalrenor.ph.util.IndexPathUtil;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PackageHandlerIndexServiceImpl implements PackageHandlerIndexService {

    /**
     * The first three services are passed unchanged to every IndexedStorageImpl built here, and
     * securityService wraps each storage or repository call.
     */
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerUploadService uploadService;
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerSecurityService securityService;

    public PackageHandlerIndexServiceImpl(PackageHandlerArtifactService downloadService,
                                          PackageHandlerUploadService uploadService, 
                                          PackageHandlerRepositoryService repositoryService,
                                          PackageHandlerSecurityService securityService) {
        this.downloadService = downloadService;
        this.uploadService = uploadService;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
    }

    /**
     * Creates indexes for the specified repository with the given descriptor list.
     *
     * @param repoKey                 The repository key.
     * @param cacheBlockProvider             The cache block provider containing blocks.
     * @param descriptors             The list of descriptors for indexes. Can't be null or empty.
     * @throws PackageException       If an error occurs during index creation.
     */
    @Override
    public final <T extends IndexedData> void createIndexes(String repoKey,
                                                            @NonNull IndexedDataProvider<T> cacheBlockProvider,
                                                            List<IndexDescriptor<T>> descriptors) throws PackageException {
        // Validation runs before logging or any storage work, so a blank key fails with
        // IllegalArgumentException rather than PackageException.
        validateRepoKey(repoKey);
        if (descriptors == null || descriptors.isEmpty()) {
            throw new IllegalArgumentException("descriptors shouldn't be empty");
        }
        log.debug("Creating index/storage for repoKey {} and descriptors {}", repoKey, descriptors);

        // A fresh storage object is built inside the callback on each call. The callback returns
        // null only because callAsSystem expects a value-returning callback, the same one
        // indexExists uses to return its result.
        securityService.callAsSystem(() -> {
            IndexedStorage<T> index = new IndexedStorageImpl<>(downloadService, uploadService, repositoryService);
            index.writeAll(repoKey, descriptors, cacheBlockProvider);
            return null;
        });

        log.debug("index/storage for repoKey {} and descriptors {} created successfully", repoKey, descriptors);
    }

     /**
     * Deletes indexes from the specified repository.
     *
     * @param repoKey    The repository key.
     * @param indexNames The list of index names to delete. Can't be null or empty.
     * @throws PackageException If an error occurs during index deletion.
     */
    @Override
    public void deleteIndexes(String repoKey, List<String> indexNames) throws PackageException {
        validateRepoKey(repoKey);
        if (indexNames == null || indexNames.isEmpty()) {
            throw new IllegalArgumentException("indexNames shouldn't be empty");
        }
        log.debug("Deleting index/storage for repoKey {} and indexNames {}", repoKey, indexNames);

        // The storage name is taken from the first index name only, so every name in the list is
        // treated as an index of that one storage.
        String cacheName = IndexPathUtil.storageNameFromIndex(indexNames.get(0));

        // A set drops duplicate paths. For example, ["a", "a"] yields one path for "a" plus the
        // storage path, and an index path equal to the storage path is kept once.
        Set<String> storageAndIndexes = new HashSet<>();

        storageAndIndexes.add(IndexPathUtil.pathToIndexFile(cacheName));

        for (String indexName : indexNames) {
          storageAndIndexes.add(IndexPathUtil.pathToIndexFile(indexName));
        }

        // The storage file and all index files are passed to undeployArtifactsAtomically in a
        // single call, not one call per path.
        securityService.callAsSystem(() -> {
            repositoryService.undeployArtifactsAtomically(repoKey, storageAndIndexes);
            return null;
        });

        log.debug("index/storage for repoKey {} and indexNames {} deleted successfully", repoKey, indexNames);
    }

    /**
     * Updates an existing index by applying the given mask and storage commands.
     *
     * @param repoKey       The repository key.
     * @param indexName     The name of the index to update.
     * @param indexCommands The list of update commands to apply.
     * @throws PackageException If an error occurs during index update.
     */
    @Override
    public <T extends IndexedData> void updateIndex(String repoKey, String indexName, List<IndexCommand<T>> indexCommands)
            throws IOException, PackageException {
        validateRepoKey(repoKey);
        validateIndexName(indexName);
        if (indexCommands == null || indexCommands.isEmpty()) {
            throw new IllegalArgumentException("indexCommands shouldn't be empty");
        }

        // One storage object serves both edit steps below.
        IndexedStorage<T> index = new IndexedStorageImpl<>(downloadService, uploadService, repositoryService);

        // Commands that are neither ModifyIndexCommand nor ModifyStorageCommand are dropped
        // without notice. Either list may end up empty, and both edit calls still run.
        List<ModifyIndexCommand> maskCommands = indexCommands.stream()
                .filter(ModifyIndexCommand.class::isInstance)
                .map(ModifyIndexCommand.class::cast)
                .toList();
        // Mask edits run before storage edits in a separate callAsSystem call, so if editMask
        // throws, no storage command is applied.
        securityService.callAsSystem(() -> {
            index.editMask(repoKey, indexName, maskCommands);
            return null;
        });

        List<ModifyStorageCommand<T>> storageCommands = indexCommands
                .stream()
                .filter(ModifyStorageCommand.class::isInstance)
                .map(c -> (ModifyStorageCommand<T>) c)
                .toList();
        securityService.callAsSystem(() -> {
            index.editStorage(repoKey, indexName, storageCommands);
            return null;
        });
    }

    @Override
    public boolean indexExists(String repoKey, String indexName) throws PackageException {
        // Returns what repositoryService.exists reports for the index file path that IndexPathUtil
        // derives from indexName.
        return securityService.callAsSystem(() -> repositoryService.exists(repoKey, IndexPathUtil.pathToIndexFile(indexName)));
    }

    /**
     * Returns a reader over the stored entries of the given index.
     *
     * @param repoKey    The repository key.
     * @param indexName  The name of the index to read.
     * @param dataFilter The filter applied to the read entries.
     * @param bufferSize The buffer size used by the reader.
     * @return the reader for the index storage
     */
    @Override
    public <T extends IndexedData> IndexedStorageReader read(String repoKey, String indexName,
                                                             @NonNull IndexDataFilter dataFilter, int bufferSize)
            throws PackageException, IOException {
        validateRepoKey(repoKey);
        validateIndexName(indexName);
        log.debug("Reading storage for repoKey {} and indexName {}", repoKey, indexName);

        IndexedStorage<T> index = new IndexedStorageImpl<>(downloadService, uploadService, repositoryService);

        // Only building the reader runs inside callAsSystem. Reading entries from the returned
        // reader later happens in the caller's own context.
        return securityService.callAsSystem(() -> {
            IndexedStorageReader indexedStorageReader = index.getReader(repoKey, indexName, dataFilter, bufferSize);
            log.debug("storage for repoKey {} and indexName {} read successfully", repoKey, indexName);
            return indexedStorageReader;
        });
    }

    @Override
    public void handleParallelReindex(ExecutorService executorService, Stream<PackageArtifact> artifacts,
                                      final int concurrentStackLimit, Consumer<PackageArtifact> threadSafeConsumer) {
        // With a limit of 4, the fifth submission blocks the calling thread until a running task
        // releases its permit, so concurrentStackLimit must be positive for any task to start.
        // toList forces every task to be submitted before any waiting begins. Without it, a
        // sequential stream would wait on each task before submitting the next, which would run
        // them one at a time.
        Semaphore semaphore = new Semaphore(concurrentStackLimit);
        artifacts
                .map(artifact -> submitConsumerTask(executorService, semaphore, artifact, threadSafeConsumer))
                .toList()
                .forEach(PackageHandlerIndexServiceImpl::waitTillDone);
    }

    @Override
    public <T> void handleParallelReindex(ExecutorService executorService, Map<T, List<PackageArtifact>> groupedArtifacts,
                                          final int concurrentStackLimit, Consumer<Map.Entry<T, List<PackageArtifact>>> threadSafeConsumer)
            throws PackageException {
        // Same scheme as the stream overload, but each map entry, a key with its whole artifact
        // list, is one task.
        Semaphore semaphore = new Semaphore(concurrentStackLimit);
        groupedArtifacts.entrySet()
                .stream()
                .map(entry -> submitConsumerTask(executorService, semaphore, entry, threadSafeConsumer))
                .toList()
                .forEach(PackageHandlerIndexServiceImpl::waitTillDone);
    }

    /**
     * The permit is taken on the calling thread before submitting and released in the task's
     * finally block, so a consumer that throws still frees its permit. If interrupted while
     * waiting, the flag is restored and null is returned. Every later acquire in the same loop
     * then throws at once, so the remaining items are skipped with a warning each.
     */
    private <T> Future<?> submitConsumerTask(ExecutorService executorService, Semaphore semaphore, T arg,
                                             Consumer<T> consumer) {
        try {
            semaphore.acquire();
            return executorService.submit(() -> {
                try {
                    consumer.accept(arg);
                } finally {
                    semaphore.release();
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Thread interrupted while waiting for a permit: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null future comes from a submission skipped after interruption and is ignored. An
     * ExecutionException means the consumer threw; it is logged, not rethrown, so one failing item
     * does not stop the wait for the others. After an interrupt the flag is restored, and later
     * calls on unfinished futures throw InterruptedException at once, so those are logged but not
     * awaited.
     */
    private static void waitTillDone(@Nullable Future<?> future)  {
        if (future == null) {
            return;
        }

        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Waiting for parsing an artifact was interrupted", e);
        } catch (ExecutionException e) {
            log.warn("Error occurred while parsing an artifact", e);
        }
    }

    /**
     * isBlank rejects null, "" and whitespace-only names alike.
     */
    private void validateIndexName(String indexName) {
        if (StringUtils.isBlank(indexName)) {
            throw new IllegalArgumentException("indexName shouldn't be empty");
        }
    }

    /**
     * Rejects null, empty and whitespace-only keys, the same rule as indexName.
     */
    private void validateRepoKey(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            throw new IllegalArgumentException("repoKey shouldn't be empty");
        }
    }
}
