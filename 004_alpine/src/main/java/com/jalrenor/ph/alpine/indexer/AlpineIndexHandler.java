/*
 * Turns add, delete and reindex requests for Alpine packages into work items on the shared
 * asynchronous work queue, and runs the metadata indexer as the system user when the queue
 * processes them. Add and delete items go through handleIndexEvents, which indexes the batch and
 * then evicts the virtual-repository metadata cache under /.index for the batch's repository.
 * Reindex items also go through handleIndexEvents, and an eviction is also triggered once,
 * synchronously, after scheduling. Failures in indexing or eviction are logged and not rethrown.
 */
package com.jalrenor.ph.alpine.indexer;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.alpine.workqueue.AlpineAddWorkItem;
import com.jalrenor.ph.alpine.workqueue.AlpineDeleteWorkItem;
import com.jalrenor.ph.alpine.workqueue.AlpineReindexWorkItem;
import com.jalrenor.ph.alpine.workqueue.AlpineWorkItem;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PackageWorkQueueUtils;
import com.jalrenor.ph.util.PathUtils;

import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.ph.alpine.constant.AlpineConstants.ALPINE_CACHE_METADATA_ROOT;

@Slf4j
public class AlpineIndexHandler {

    /**
     * Gives access to the queue, search, security and repository services used here.
     */
    private final PackageHandlerService packageHandlerService;

    public AlpineIndexHandler(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    /**
     * Push add of alpine metadata to the queue.
     * <p>
     * This add triggers metadata calculation.
     *
     * @param artifact potential alpine file to push to the queue
     */
    public void addAlpinePackage(PackageArtifact artifact) {
        AlpineAddWorkItem workItem = new AlpineAddWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact);
        // Add and delete share this task name and callback, and the callback receives a list of
        // items, so one call may process several events.
        packageHandlerService.workQueueService().executeTaskAsync("Alpine Pkg Metadata", workItem, this::handleIndexEvents);
    }

    /**
     * Push delete of alpine metadata to the queue.
     * <p>
     * This delete triggers metadata calculation and delete of related entry from the metadata file
     *
     * @param artifact potential alpine file to push to the queue
     */
    public void deleteAlpinePackage(PackageArtifact artifact) {
        AlpineDeleteWorkItem workItem = new AlpineDeleteWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact);
        packageHandlerService.workQueueService().executeTaskAsync("Alpine Pkg Metadata", workItem, this::handleIndexEvents);
    }

    /**
     * Push a reindex event of an alpine repository metadata to the queue
     * <p>
     * This reindex triggers metadata calculation of alpine metadata
     *
     * @param repoKey the alpine repository that should be indexed
     */
    public void reindex(String repoKey) {

        // Coordinate paths are the parent folders of the .apk files that are three levels deep
        List<String> coordinatePaths = packageHandlerService.searchService()
                .findArtifactsByExtension(repoKey, "", new String[]{".apk"})
                .map(PackageArtifact::getPath)
                .map(PathUtils::getParent)
                .map(Path::of)
                .filter(path -> path.getNameCount() == 3)
                .map(Path::toString)
                .distinct()
                .toList();

        log.info("Async Alpine reindex for repo {} was schedule to run for #{} coordinate paths", repoKey, coordinatePaths.size());
        for (String coordinatePath : coordinatePaths) {
            // There is one work item per distinct coordinate folder. For example, .apk files at
            // 'v3.18/main/x86_64/a.apk' and 'v3.18/main/x86_64/b.apk' give a single item for
            // 'v3.18/main/x86_64'.
            AlpineReindexWorkItem workItem = new AlpineReindexWorkItem(repoKey, coordinatePath);
            log.debug("Async Alpine reindex for repo {} was schedule to run for {}", repoKey, coordinatePath);
            // Reindex items use handleIndexEvents, so the cache is evicted after each batch is
            // indexed.
            packageHandlerService.workQueueService().executeTaskAsync("Alpine Pkg Metadata", workItem, this::handleIndexEvents);
        }

        // This runs right after scheduling, so it can happen before the queued reindex tasks have
        // finished; each batch evicts again once it is indexed.
        cleanVirtualCache(repoKey);
    }

    protected void handleIndexEvents(List<AlpineWorkItem> tasks) {
        handleItems(tasks);
        // Only the cache of the first item's repository is evicted.
        cleanVirtualCache(tasks.get(0).getRepoKey());
    }

    protected void handleItems(List<AlpineWorkItem> tasks) {
        // The batch is ordered and reduced by PackageWorkQueueUtils, given the reindex item class,
        // and the result may be empty.
        List<AlpineWorkItem> minimizedTasks = PackageWorkQueueUtils.orderTasks(tasks, AlpineReindexWorkItem.class);

        if (minimizedTasks.isEmpty()) {
            log.debug("Skipping Alpine metadata indexing, events list is null or empty");
            return;
        }

        // This is the path of the first original task, used only in log messages.
        String path = tasks.get(0).getPath();

        try {
            log.info("Starting Alpine index calculation for '{}'", path);
            // A new indexer is created for each batch and runs with system privileges through
            // callAsSystem.
            packageHandlerService.securityService().callAsSystem(() -> {
                AlpineMetadataIndexer metadataIndexer = new AlpineMetadataIndexer(packageHandlerService);
                metadataIndexer.indexItems(minimizedTasks);
                return null;
            });
            log.info("Alpine index calculation ended successfully for path '{}'", path);
        } catch (Exception e) {
            // Any exception is logged with the batch size and first path, and the batch is not
            // retried here.
            log.error("Failed to index {} items: {}. {}", tasks.size(), path, e.getMessage());
            log.debug("", e);
        }
    }

    private void cleanVirtualCache(String repoKey) {
        log.debug("Triggering virtual cache eviction for all virtual repos containing repo {}", repoKey);
        try {
            packageHandlerService.securityService().callAsSystem(() -> {
                // Undeploys the cached '/.index' metadata of the virtual repositories that include
                // repoKey.
                packageHandlerService.repositoryService().undeployVirtualMetadataCache(repoKey, "/" + ALPINE_CACHE_METADATA_ROOT);
                return null;
            });
        } catch (PackageException e) {
            log.error("Failed to clean virtual cache for repository {}:{}", repoKey, e.getMessage());
            log.debug("", e);
        }
    }
}
