/*
 * Keeps the simple index of one package in one repository as a sorted in-memory set of entries,
 * and writes that set back to the package's index path. Callers run loadIndex first, then any
 * number of additions and deletions, then writeData. loadIndex reads the stored index file, or
 * computes the entries with PypiLocalGetPackageIndexCommand when no file exists. writeData uploads
 * the set, or undeploys the stored file when the set has become empty. The PYPI_INDEX_STREAM
 * system property, read once in the constructor, chooses between uploading
 * PypiSimpleIndex.toInputStream and uploading a PypiOutputToIndexStream fed by the executor.
 */
package com.jalrenor.ph.pypi.indexer.simple;

import com.google.common.collect.Sets;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.command.local.PypiLocalGetPackageIndexCommand;
import com.jalrenor.ph.pypi.constant.PypiSystemProperties;
import com.jalrenor.ph.pypi.indexer.PypiIndexReader;
import com.jalrenor.ph.pypi.indexer.PypiOutputToIndexStream;
import com.jalrenor.ph.pypi.model.PypiIndexEntry;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerExecutorService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.SortedSet;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PackageSimpleIndexer implements SimpleIndexer{
    protected final PackageHandlerRepositoryService repositoryService;
    protected final PackageHandlerService packageHandlerService;
    protected final PackageHandlerArtifactService downloadService;
    protected final PackageHandlerUploadService uploadService;
    protected final PackageHandlerExecutorService executor;
    protected final String repoKey;

    protected final String normalizedPackageName;
    protected final boolean shouldStreamIndex;

    /**
     * A TreeSet keeps entries in PypiIndexEntry's natural order and decides remove and contains by
     * compareTo, not equals, so the deletion and replacement below depend on that ordering.
     */
    private final SortedSet<PypiIndexEntry> pypiPackageEntries = Sets.newTreeSet();

    /**
     * The name is normalized once here, so the index path, the command in loadIndex and every log
     * line all use the normalized form.
     */
    public PackageSimpleIndexer(PackageHandlerService packageHandlerService, String repoKey, String packageName){
        this.repoKey = repoKey;
        this.packageHandlerService = packageHandlerService;
        this.repositoryService = packageHandlerService.repositoryService();
        this.downloadService = packageHandlerService.downloadService();
        this.uploadService = packageHandlerService.uploadService();
        this.executor = new PackageHandlerExecutorService(packageHandlerService.taskExecutorSupplier());
        // The property is read only at construction, so a later change affects new indexers only.
        this.shouldStreamIndex = packageHandlerService.systemPropsService().getBooleanValue(PypiSystemProperties.PYPI_INDEX_STREAM.name(), PypiSystemProperties.PYPI_INDEX_STREAM.defaultValue());
        this.normalizedPackageName = PypiUtils.normalizePackageName(packageName);
    }

    @Override
    public void loadIndex() throws IOException, PackageException {
        // Calling loadIndex again after entries are present neither reloads nor duplicates them.
        // If the set is empty, for example after every entry was deleted, a later call loads
        // again.
        if (!pypiPackageEntries.isEmpty()) {
            log.debug("Package entries index for package : {}, and repo : {} is not empty, will not load it", this.normalizedPackageName, this.repoKey);
            return;
        }
        String path = PypiUtils.getPackageIndexPathLocalRepo(this.normalizedPackageName);
        if (this.repositoryService.exists(this.repoKey, path)) {
            // try-with-resources closes the stream even when parsing fails. An IOException from
            // reading propagates to the caller, and the set keeps whatever it held before.
            try (InputStream stream = this.downloadService.getStream(this.repoKey, path)) {
                PypiSimpleIndex index = PypiIndexReader.read(stream);
                this.pypiPackageEntries.addAll(index.getEntries());
            }
        } else {
            long startTime = System.currentTimeMillis();
            log.debug("Package simple file do not exist for package : {} in path {}, loading it from scratch", this.normalizedPackageName, path);
            PypiSimpleIndex index = (new PypiLocalGetPackageIndexCommand(this.packageHandlerService)).calculateIndex(this.repoKey, this.normalizedPackageName);
            // If the computed index is null, the set stays empty and a later writeData writes
            // nothing.
            if (Objects.nonNull(index)) {
                log.debug("Calculated {} entries for {} took {} ", index.getEntries().size(), this.getIndexerName(), System.currentTimeMillis() - startTime);
                this.pypiPackageEntries.addAll(index.getEntries());
            }
        }

    }

    @Override
    public void addPypiArtifact(String realName, String artifactName, String link, String requiresPython, String yanked) {
        PypiIndexEntry indexEntry = new PypiIndexEntry(artifactName, link, requiresPython, yanked);
        // TreeSet.add leaves an element that compares equal in place, so the old entry is removed
        // first. This lets the new link, requires-python and yanked values replace it.
        this.pypiPackageEntries.remove(indexEntry);
        this.pypiPackageEntries.add(indexEntry);
    }

    @Override
    public void deletePypiArtifact(@NonNull PackageArtifact artifact) {
        // Throws NullPointerException with this message when the artifact is null, before any
        // lookup.
        if (artifact == null)  {
            throw new NullPointerException("artifact is marked non-null but is null");
        }
        else {
            log.debug("Found artifact to delete from package index, deleting artifact {} with name {}", artifact.getName(), this.normalizedPackageName);
            // The entry is rebuilt from the artifact, and removal succeeds only if it compares
            // equal to a stored entry. Otherwise the set is left unchanged, with no error.
            PypiIndexEntry packageIndexEntry = PypiUtils.artifactToSimplePackageEntry(artifact);
            this.pypiPackageEntries.remove(packageIndexEntry);
        }
    }

    @Override
    public void writeData() throws PackageException {
        String path = PypiUtils.getPackageIndexPathLocalRepo(this.normalizedPackageName);
        // An empty set writes nothing: an existing file at the path is undeployed, and if there is
        // none, nothing happens.
        if (!CollectionUtils.isNullOrEmpty(this.pypiPackageEntries)) {
            log.debug("Writing PyPI package index for repo '{}' and package {} (at {})", this.repoKey, this.normalizedPackageName, path);
            if (this.shouldStreamIndex) {
                this.uploadService.upload(this.repoKey, path, (new PypiSimpleIndex(this.pypiPackageEntries)).toInputStream());
            } else {
                this.uploadService.upload(this.repoKey, path, new PypiOutputToIndexStream(this.executor, this.pypiPackageEntries));
            }
        } else if (this.repositoryService.exists(this.repoKey, path)) {
            log.debug("Removing stale PyPi index for repo '{}' (at {})", this.repoKey, path);
            this.repositoryService.undeployArtifact(this.repoKey, path);
        }
    }

    @Override
    public String getIndexerName() {
        // Also appears in loadIndex's debug log when timing the computed index.
        return "Package Simple Indexer, Package : " + this.normalizedPackageName + " and Repo : " + this.repoKey;
    }
}
