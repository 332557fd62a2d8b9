/*
 * Turns artifact uploads, deletions and repository re-indexes into work items and hands them to
 * the work queue. Each change feeds two indexes: a repository-wide simple index built by
 * RepoSimpleIndexer, and a per-package simple index built by PackageSimpleIndexer and keyed by the
 * normalized package name. Uploads and deletions queue one item of each kind asynchronously. A
 * re-index queues one package item per package name, then one repository item, either
 * asynchronously or waiting for each. The queue calls handleRepoMetadata or handlePackageMetadata
 * with batches of items, and both run a PypiIndexer inside callAsSystem.
 */
package com.jalrenor.ph.pypi.handler;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.indexer.PypiIndexer;
import com.jalrenor.ph.pypi.indexer.PypiMetadataExtractor;
import com.jalrenor.ph.pypi.indexer.simple.PackageSimpleIndexer;
import com.jalrenor.ph.pypi.indexer.simple.RepoSimpleIndexer;
import com.jalrenor.ph.pypi.indexer.simple.SimpleIndexer;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.pypi.workque.PypiAddWorkItem;
import com.jalrenor.ph.pypi.workque.PypiDeleteWorkItem;
import com.jalrenor.ph.pypi.workque.PypiReindexWorkItem;
import com.jalrenor.ph.pypi.workque.PypiWorkItem;
import com.jalrenor.ph.pypi.workque.package_items.PypiAddPackageMetadataWorkItem;
import com.jalrenor.ph.pypi.workque.package_items.PypiDeletePackageMetadataWorkItem;
import com.jalrenor.ph.pypi.workque.package_items.PypiPackageMetadataWorkItem;
import com.jalrenor.ph.pypi.workque.package_items.PypiReindexPackageMetadataWorkItem;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PackageWorkQueueUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles uploads, deletions and re-indexing of pypi packages and triggers the matching simple index calculation
 */
@Slf4j
public class PypiIndexHandler {

    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerSearchService searchService;

    /**
     * The search service is fetched once here and reused by reindexRepo.
     */
    public PypiIndexHandler(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.searchService = packageHandlerService.searchService();
    }

    /**
     * Submits two separate queue tasks, repository index first and then package index, and returns
     * without waiting for either index to be updated.
     */
    public void addPypiPackage(PackageArtifact artifact) {
        PypiAddWorkItem workItem = new PypiAddWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact);
        log.debug("Executing task async : add pypi package repo: {}, path: {}", workItem.getRepoKey(), workItem.getPath());
        packageHandlerService.workQueueService().executeTaskAsync("Pypi Repository Index", workItem, this::handleRepoMetadata);
        addPypiPackageWorkItem(artifact, true);
    }

    /**
     * The package name is resolved on the caller's thread before queueing, because the package
     * work item carries it and handlePackageMetadata uses it to pick which package index to open.
     * When async is false, the call blocks in executeTaskSyncAndWait until the package task has
     * run.
     */
    private void addPypiPackageWorkItem(PackageArtifact artifact, boolean async) {
        // Normalized package name of the artifact, taken with the help of its metadata
        String packageName = PypiUtils.getNormalizedPackageNameFromArtifact(artifact, new PypiMetadataExtractor(true, packageHandlerService));
        PypiAddPackageMetadataWorkItem packageMetadataWorkItem = new PypiAddPackageMetadataWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact, packageName);
        if (async) {
            packageHandlerService.workQueueService().executeTaskAsync("Pypi Package Index", packageMetadataWorkItem, this::handlePackageMetadata);
        } else {
            packageHandlerService.workQueueService().executeTaskSyncAndWait("Pypi Package Index", packageMetadataWorkItem, this::handlePackageMetadata);
        }
    }

    /**
     * Mirrors addPypiPackage with delete items. The package name comes from the same call and
     * extractor settings an upload uses, so the delete is routed by the same normalized name.
     */
    public void deletePypiPackage(PackageArtifact artifact) {
        PypiDeleteWorkItem workItem = new PypiDeleteWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact);
        log.debug("Executing task async : delete pypi package repo: {}, path: {}", workItem.getRepoKey(), workItem.getPath());
        packageHandlerService.workQueueService().executeTaskAsync("Pypi Repository Index", workItem, this::handleRepoMetadata);
        String packageName = PypiUtils.getNormalizedPackageNameFromArtifact(artifact, new PypiMetadataExtractor(true, packageHandlerService));
        PypiDeletePackageMetadataWorkItem packageMetadataWorkItem = new PypiDeletePackageMetadataWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact, packageName);
        packageHandlerService.workQueueService().executeTaskAsync("Pypi Package Index", packageMetadataWorkItem, this::handlePackageMetadata);
    }

    public void reindexRepo(String repoKey, boolean async) {
        log.info("{} Pypi reindex for repo {} was schedule to run", async ? "Async" : "Sync", repoKey);
        // Lists the repository's artifacts once. The full list goes to the repository item, while
        // only files with supported extensions are grouped into package items.
        List<PackageArtifact> artifacts = searchService.findArtifactsChildren(repoKey, "").toList();

        // Group the supported artifacts by their normalized package name
        Map<String, List<PackageArtifact>> artifactsByPackageName = artifacts.stream().filter(artifact -> PypiUtils.isSupportedExtension(artifact.getPath())).collect(Collectors.groupingBy(artifact ->
                PypiUtils.getNormalizedPackageNameFromArtifact(artifact, new PypiMetadataExtractor(true, packageHandlerService))));
        // Queues one package work item per distinct normalized name; for example, three files that
        // normalize to two names yield two items. Path and artifact are null because each item
        // carries its whole group of artifacts instead.
        for (Map.Entry<String, List<PackageArtifact>> entry : artifactsByPackageName.entrySet()) {
            PypiReindexPackageMetadataWorkItem packageMetadataWorkItem = new PypiReindexPackageMetadataWorkItem(repoKey, null, null, entry.getKey(), entry.getValue());
            if (async) {
                packageHandlerService.workQueueService().executeTaskAsync("Pypi Package Index", packageMetadataWorkItem, this::handlePackageMetadata);
            } else {
                packageHandlerService.workQueueService().executeTaskSyncAndWait("Pypi Package Index", packageMetadataWorkItem, this::handlePackageMetadata);
            }
        }
        // Queued after every package item and given the unfiltered list, because PypiIndexer
        // filters by extension itself during a re-index.
        PypiReindexWorkItem workItem = new PypiReindexWorkItem(repoKey, null, artifacts);
        if (async) {
            packageHandlerService.workQueueService().executeTaskAsync("Pypi Repository Index", workItem, this::handleRepoMetadata);
        } else {
            packageHandlerService.workQueueService().executeTaskSyncAndWait("Pypi Repository Index", workItem, this::handleRepoMetadata);
        }
        log.info("Re-index scheduled for repo {}", repoKey);
    }

    /**
     * Builds a single PackageSimpleIndexer from the first task's repo key and package name, then
     * applies the whole ordered batch to it. Every item in the batch is therefore indexed into
     * that one package's index.
     */
    private void handlePackageMetadata(List<PypiWorkItem> tasks) {
        List<PypiWorkItem> minimizedTasks = PackageWorkQueueUtils.orderTasks(tasks, PypiReindexPackageMetadataWorkItem.class);

        if (minimizedTasks.isEmpty()) {
            log.warn("Skipping Pypi metadata indexing, events list is null or empty");
            return;
        }
        try {
            // Only package metadata items carry a package name. Any other item type fails this
            // cast, and the failure is logged by the catch below.
            PypiPackageMetadataWorkItem firstTask = (PypiPackageMetadataWorkItem) minimizedTasks.get(0);
            String repoKey = firstTask.getRepoKey();
            String packageName = firstTask.getPackageName();
            log.debug("Starting Pypi index calculation uniqueKey '{}', repo key '{}', package name '{}'", firstTask.getUniqueKey(), firstTask.getPath(), firstTask.getPackageName());
            // Any exception raised while the indexer is built or run ends in the catch below,
            // which logs it and does not pass it back to the work queue caller.
            packageHandlerService.securityService().callAsSystem(() -> {
                SimpleIndexer simpleIndexer = new PackageSimpleIndexer(packageHandlerService, repoKey, packageName);
                new PypiIndexer(repoKey, packageHandlerService, simpleIndexer).index(minimizedTasks);
                return null;
            });
            log.debug("Pypi index calculation ended successfully for uniqueKey '{}', path '{}'", firstTask.getUniqueKey(), firstTask.getPath());
        } catch (Exception e) {
            log.error("Failed to index {} items: {}", tasks.size(), tasks.get(0).getUniqueKey(), e);
        }
    }

    /**
     * Follows the same flow as handlePackageMetadata, but uses a RepoSimpleIndexer keyed only by
     * the first task's repo key. No cast is needed because only the repo key and path are read.
     */
    private void handleRepoMetadata(List<PypiWorkItem> tasks) {
        List<PypiWorkItem> minimizedTasks = PackageWorkQueueUtils.orderTasks(tasks, PypiReindexWorkItem.class);

        if (minimizedTasks.isEmpty()) {
            log.warn("Skipping Pypi metadata indexing, events list is null or empty");
            return;
        }
        try {
            PypiWorkItem firstTask = minimizedTasks.get(0);
            String repoKey = firstTask.getRepoKey();
            log.debug("Starting Pypi index calculation uniqueKey '{}', path '{}'", firstTask.getUniqueKey(), firstTask.getPath());
            packageHandlerService.securityService().callAsSystem(() -> {
                SimpleIndexer simpleIndexer = new RepoSimpleIndexer(packageHandlerService, repoKey);
                new PypiIndexer(repoKey, packageHandlerService, simpleIndexer).index(minimizedTasks);
                return null;
            });
            log.debug("Pypi index calculation ended successfully for uniqueKey '{}', path '{}'", firstTask.getUniqueKey(), firstTask.getPath());
        } catch (Exception e) {
            // Logs the size and first key of the batch as received, not of the ordered list.
            log.error("Failed to index {} items: {}", tasks.size(), tasks.get(0).getUniqueKey(), e);
        }
    }

}
