/*
 * Turns artifact changes and reindex requests into CRAN metadata work items and processes them in
 * batches. addCranPackage, removeCranPackage and reindex each submit items under the single task
 * name "Cran V2 Metadata" with handleItems as the callback, so all three kinds reach the same
 * batch handler. handleItems orders the batch, runs CranMetadataIndexer over it as the system user
 * and then clears the virtual repository metadata cache for the first item's directory. Reindexing
 * finds its targets by searching for the source index and each non-archived binary directory.
 */
package com.jalrenor.ph.cran.handler;

import com.google.common.collect.Lists;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.cran.indexer.CranMetadataIndexer;
import com.jalrenor.ph.cran.utils.CranPackagesType;
import com.jalrenor.ph.cran.workqueue.CranAddWorkItem;
import com.jalrenor.ph.cran.workqueue.CranReindexWorkItem;
import com.jalrenor.ph.cran.workqueue.CranRemoveWorkItem;
import com.jalrenor.ph.cran.workqueue.CranWorkItem;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PackageWorkQueueUtils;
import com.jalrenor.ph.util.PathUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CranIndexHandler {

    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerRepositoryService repositoryService;

    private final PackageHandlerSecurityService securityService;

    public CranIndexHandler(PackageHandlerService packageHandlerService, PackageHandlerSecurityService securityService) {
        this.packageHandlerService = packageHandlerService;
        this.repositoryService = packageHandlerService.repositoryService();
        this.securityService = securityService;
    }

    public void addCranPackage(PackageArtifact artifact) {
        CranAddWorkItem workItem = new CranAddWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact);
        packageHandlerService.workQueueService().executeTaskAsync("Cran V2 Metadata", workItem, this::handleItems);
    }

    public void removeCranPackage(PackageArtifact artifact) {
        // Without properties there is no name or version to identify the package, so nothing is
        // queued.
        if (artifact.getProperties().isEmpty()) {
            return;
        }
        Optional<String> optionalName = artifact.getProperties().get("cran.name").stream().findFirst();
        Optional<String> optionalVersion = artifact.getProperties().get("cran.version").stream().findFirst();
        Optional<String> optionalPath = artifact.getProperties().get("cran.path").stream().findFirst();
        // Name and version are required and must be non-empty; the cran.path value is optional and
        // passed as null when missing.
        if (optionalName.isEmpty() || StringUtils.isEmpty(optionalName.get()) ||
                optionalVersion.isEmpty() || StringUtils.isEmpty(optionalVersion.get())) {
            return;
        }
        CranRemoveWorkItem workItem = new CranRemoveWorkItem(artifact.getRepoKey(), artifact.getPath(), optionalName.get(), optionalVersion.get(), optionalPath.orElse(null));
        packageHandlerService.workQueueService().executeTaskAsync("Cran V2 Metadata", workItem, this::handleItems);
    }

    public void reindex(String repoKey) throws PackageException {
        // Candidate discovery runs through callAsSystem; each non-blank result then becomes its
        // own work item.
        List<String> results = securityService.callAsSystem(() -> getAllRepoCandidateDirectories(repoKey));
        for (String result : results) {
            if (StringUtils.isBlank(result)) {
                continue;
            }
            CranReindexWorkItem workItem = new CranReindexWorkItem(repoKey, result);
            packageHandlerService.workQueueService().executeTaskAsync("Cran V2 Metadata", workItem, this::handleItems);
        }
    }

    protected void handleItems(List<CranWorkItem> events) {
        List<CranWorkItem> minimizedTasks = PackageWorkQueueUtils.orderTasks(events, CranReindexWorkItem.class);
        if (minimizedTasks.isEmpty()) {
            log.debug("Skipping CRAN metadata indexing, events list is null or empty");
            return;
        }
        try {
            // The whole batch is indexed against the repoKey of the first ordered task, and that
            // task's path alone decides which cache directory is cleared.
            CranWorkItem task = minimizedTasks.get(0);
            String repoKey = task.getRepoKey();
            log.info("Starting CRAN index calculation");
            packageHandlerService.securityService().callAsSystem(() -> {
                new CranMetadataIndexer(repoKey, packageHandlerService).indexItems(minimizedTasks);
                return null;
            });
            log.info("CRAN index calculation ended successfully");
            packageHandlerService.securityService().callAsSystem(() -> {
                repositoryService.undeployVirtualMetadataCache(repoKey, getVirtualRepoCacheMetadataRoot(task.getPath()));
                return null;
            });
        } catch (Exception ex) {
            // Any failure in indexing or cache clearing is logged with the batch size and the
            // first event's key and is not rethrown.
            log.error("Failed to index {} items: {}", events.size(), events.get(0).getUniqueKey(), ex);
        }
    }

    /**
     * Maps a work item path to its virtual cache directory: .temp/bin/macosx/foo.tgz loses the
     * .temp/ prefix, its parent is bin/macosx, and the result is .packages/bin/macosx;
     * src/contrib/PACKAGES gives .packages/src/contrib.
     */
    private String getVirtualRepoCacheMetadataRoot(String path) {
        // Strip a leading '.temp/' prefix from the path
        String modifiedPath = path.replaceFirst("^\\.temp/", "");
        return String.join("/", ".packages", PathUtils.getParent(modifiedPath));
    }

    private List<String> getAllRepoCandidateDirectories(String repoKey) {
        List<String> results = Lists.newArrayList();
        // The source index path is added first, then the binary ones; repoKey is needed only for
        // the binary search.
        getRepoSourceCandidate(results);
        getRepoBinaryCandidates(repoKey, results);

        return results;
    }

    private void getRepoBinaryCandidates(String repoKey, List<String> results) {
        Stream<PackageArtifact> mac = packageHandlerService.searchService().findArtifactsByExtension(repoKey, "bin/", CranPackagesType.MACOS_BINARY.getExtension());

        Stream<PackageArtifact> windows = packageHandlerService.searchService().findArtifactsByExtension(repoKey, "bin/", CranPackagesType.WINDOWS_BINARY.getExtension());

        // Each mac or windows binary contributes its directory plus /PACKAGES, skipping those
        // under /Archive/; several binaries in one directory give repeated entries, since nothing
        // here removes duplicates.
        List<String> tmp = Stream.concat(mac, windows)
                .map(PackageArtifact::getPath)
                .map(PathUtils::getParent)
                .map(path -> path.concat("/PACKAGES"))
                .filter(path -> !path.contains("/Archive/"))
                .collect(Collectors.toList());
        results.addAll(tmp);
    }

    private void getRepoSourceCandidate(List<String> results) {
        // The source candidate is a fixed path from CranPackagesType and needs no search.
        results.add(CranPackagesType.SOURCE.getPath() + "/PACKAGES");
    }
}
