/*
 * Applies a batch of queued PyPI changes to one SimpleIndexer: the index is loaded once, each item
 * is applied in list order, and the result is written once at the end. Adds and re-indexes read
 * each artifact's metadata, falling back to its pypi.name attribute. They pass the name, file
 * name, URL, requires-python and yanked values to the indexer, while deletes go straight to it.
 * The same class serves both the repository-wide and the per-package index, depending on the
 * SimpleIndexer it is given.
 */
package com.jalrenor.ph.pypi.indexer;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.indexer.simple.SimpleIndexer;
import com.jalrenor.ph.pypi.model.PypiMetadata;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.pypi.workque.PypiAddWorkItem;
import com.jalrenor.ph.pypi.workque.PypiArtifactWorkItem;
import com.jalrenor.ph.pypi.workque.PypiDeleteWorkItem;
import com.jalrenor.ph.pypi.workque.PypiReindexWorkItem;
import com.jalrenor.ph.pypi.workque.PypiWorkItem;
import com.jalrenor.ph.pypi.workque.package_items.PypiAddPackageMetadataWorkItem;
import com.jalrenor.ph.pypi.workque.package_items.PypiDeletePackageMetadataWorkItem;
import com.jalrenor.ph.pypi.workque.package_items.PypiReindexPackageMetadataWorkItem;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class PypiIndexer {
    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerRepositoryService repositoryService;
    private final String repoKey;
    /**
     * Decides which index is changed; this class only calls loadIndex, addPypiArtifact,
     * deletePypiArtifact and writeData on it.
     */
    private final SimpleIndexer simpleIndexer;

    public PypiIndexer(String repoKey, PackageHandlerService packageHandlerService, SimpleIndexer simpleIndexer) {
        this.repoKey = repoKey;
        this.packageHandlerService = packageHandlerService;
        this.repositoryService = packageHandlerService.repositoryService();
        this.simpleIndexer = simpleIndexer;
    }

    /**
     * An empty list returns before loadIndex, so nothing is loaded or written.
     */
    public void index(@Nonnull List<PypiWorkItem> indexEvents) {
        if (indexEvents.isEmpty()) {
            log.info("No events to index");
            return;
        }
        try {
            long startTime = System.currentTimeMillis();
            log.debug("Starting processing {} work items for package {}", indexEvents.size(), simpleIndexer);
            simpleIndexer.loadIndex();
            log.debug("Loading index for {} took {} ms", simpleIndexer.getIndexerName(), (System.currentTimeMillis() - startTime));

            // Items are applied in order, so an add followed by a delete of the same file in one
            // batch hands the delete to the indexer last.
            for (PypiWorkItem event : indexEvents) {
                // Both upload item types take the same path, reading the artifact through the
                // shared PypiArtifactWorkItem type.
                if (event instanceof PypiAddWorkItem || event instanceof PypiAddPackageMetadataWorkItem) {
                    addPypiArtifact(((PypiArtifactWorkItem) event).getArtifact());
                } else if (event instanceof PypiDeleteWorkItem || event instanceof PypiDeletePackageMetadataWorkItem) {
                    simpleIndexer.deletePypiArtifact(((PypiArtifactWorkItem) event).getArtifact());
                } else if (event instanceof PypiReindexPackageMetadataWorkItem reindexPackageWorkItem) {
                    String packageName = ((PypiReindexPackageMetadataWorkItem) event).getPackageName();
                    List<PackageArtifact> artifacts = reindexPackageWorkItem.getArtifacts();
                    reindexPackage(artifacts, event.getRepoKey(), packageName);
                } else if (event instanceof PypiReindexWorkItem pypiReindexWorkItem) {
                    List<PackageArtifact> artifacts = pypiReindexWorkItem.getArtifacts();
                    reindexRepo(artifacts);
                } else {
                    log.warn("Unhandled event for {}", event.getPath());
                }
            }
            // Reached only when every item succeeded. Any exception from an item skips writeData
            // for the whole batch and is logged below.
            simpleIndexer.writeData();
            log.debug("Processing of {} index took {} ms", simpleIndexer.getIndexerName(), (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            log.error("Error during PyPi indexing for {}: {}", repoKey, e.getMessage(), e);
        }
    }

    /**
     * The item's repoKey appears only in the logs; the index changed is the one this indexer was
     * built with.
     */
    private void reindexPackage(@Nonnull List<PackageArtifact> artifacts, String repoKey, String packageName) throws PackageException {
        log.info("Found {} artifacts for the re-index for repo: {} and packageName: {}", artifacts.size(), repoKey, packageName);
        reindexArtifacts(artifacts);
        log.info("All the artifacts for the repo: {} and packageName: {} were re-indexed", repoKey, packageName);
    }

    private void reindexRepo(@Nonnull List<PackageArtifact> artifacts) throws PackageException {
        log.info("Found {} artifacts for the re-index for repo {}", artifacts.size(), repoKey);
        reindexArtifacts(artifacts);
        log.info("All the artifacts for the repo {} were re-indexed", repoKey);
    }

    /**
     * Filters by extension here because the repository re-index item carries the unfiltered
     * artifact list.
     */
    private void reindexArtifacts(@Nonnull List<PackageArtifact> artifacts) throws PackageException {
        for (PackageArtifact artifact : artifacts) {
            if (PypiUtils.isSupportedExtension(artifact.getPath()))
                addPypiArtifact(artifact);
        }
    }

    @VisibleForTesting
    void addPypiArtifact(@Nonnull PackageArtifact artifact) throws PackageException {
        long startTime = System.currentTimeMillis();
        PypiMetadata metadata = new PypiMetadataExtractor(packageHandlerService).extract(artifact);
        if (log.isDebugEnabled()) {
            log.debug("Time took to extract metadata from package:{} - {}ms", artifact.getName(), System.currentTimeMillis() - startTime);
        }
        String pypiName;
        String requiresPython = null;
        String yanked = null;
        // requiresPython and yanked stay null on the attribute fallback, so such entries carry
        // only the name, file name and URL.
        if (metadata != null) {
            pypiName = metadata.getName();
            requiresPython = metadata.getRequiresPython();
            yanked = metadata.getYanked();
        } else {
            // No metadata could be extracted from the package file:
            // fall back to the package name stored in the artifact's "pypi.name" attribute.
            Map<String, Collection<String>> attributes = repositoryService.getAttributes(artifact.getRepoKey(), artifact.getPath());
            Collection<String> pypiNames = attributes.get("pypi.name");
            // Only the first value is used when the attribute holds several.
            pypiName = pypiNames != null && !pypiNames.isEmpty() ? pypiNames.iterator().next() : null;
            if (StringUtils.isBlank(pypiName)) {
                log.debug("Cannot extract PyPI metadata from {}, nothing to do", artifact.getPath());
                return;
            }
        }

        String url = PypiUtils.artifactToUrl(artifact);
        simpleIndexer.addPypiArtifact(pypiName, artifact.getName(), url, requiresPython, yanked);
    }
}
