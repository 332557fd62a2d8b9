/*
 * Maintains the repository-wide simple index at .pypi/simple.html, with one entry per distribution
 * rather than per file. loadIndex replaces the in-memory set with the entries parsed from that
 * file when it exists. addPypiArtifact adds an entry for a distribution name. deletePypiArtifact
 * drops that entry only when a property search finds no other artifact carrying the same
 * pypi.name. writeData then uploads the set or removes a now-empty index, chosen as in the package
 * indexer by the PYPI_INDEX_STREAM property read at construction.
 */
package com.jalrenor.ph.pypi.indexer.simple;

import com.google.common.collect.Sets;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageSearchContext;
import com.jalrenor.ph.pypi.constant.PypiSystemProperties;
import com.jalrenor.ph.pypi.indexer.PypiIndexReader;
import com.jalrenor.ph.pypi.indexer.PypiMetadataExtractor;
import com.jalrenor.ph.pypi.indexer.PypiOutputToIndexStream;
import com.jalrenor.ph.pypi.model.PypiIndexEntry;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerExecutorService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RepoSimpleIndexer implements SimpleIndexer {
    private final PackageHandlerSearchService searchService;

    protected final PackageHandlerRepositoryService repositoryService;
    protected final PackageHandlerArtifactService downloadService;
    protected final PackageHandlerUploadService uploadService;
    protected final PackageHandlerExecutorService executor;
    protected final PackageHandlerService packageHandlerService;
    protected final String repoKey;
    protected final boolean shouldStreamIndex;
    /**
     * This field is not final because loadIndex assigns the parsed set to it. Anything added
     * before loadIndex is therefore discarded.
     */
    private SortedSet<PypiIndexEntry> existingIndex = Sets.newTreeSet();

    public RepoSimpleIndexer(PackageHandlerService phService, String repoKey) {
        this.repoKey = repoKey;
        this.repositoryService = phService.repositoryService();
        this.downloadService = phService.downloadService();
        this.uploadService = phService.uploadService();
        this.executor = new PackageHandlerExecutorService(phService.taskExecutorSupplier());
        this.shouldStreamIndex = phService.systemPropsService().getBooleanValue(PypiSystemProperties.PYPI_INDEX_STREAM.name(), PypiSystemProperties.PYPI_INDEX_STREAM.defaultValue());
        this.searchService = phService.searchService();
        this.packageHandlerService = phService;
    }

    @Override
    public void loadIndex() throws IOException, PackageException {
        // There is no non-empty guard here: each call rereads the file and replaces the set. When
        // the file is absent, the set keeps its current contents, which start empty.
        if (this.repositoryService.exists(this.repoKey, ".pypi/simple.html")) {
            log.debug("Found {} file for repo {}, attempting to load it for simple indexing", ".pypi/simple.html", this.repoKey);
            try (InputStream stream = this.downloadService.getStream(this.repoKey, ".pypi/simple.html")) {
                PypiSimpleIndex index = PypiIndexReader.read(stream);
                this.existingIndex = index.getEntries();
                log.debug("{} file for repo {} during simple indexing was loaded successfully", ".pypi/simple.html", this.repoKey);
            }
            return;
        }
        log.debug("{} file was not found for repo {} during simple indexing", ".pypi/simple.html", this.repoKey);
    }

    @Override
    public void addPypiArtifact(String realName, String artifactName, String link, String requiresPython, String yanked) {
        // The artifactName and link arguments are ignored. The entry is named by realName and
        // links to its normalized form. If an equal entry is already present, add leaves it
        // unchanged.
        PypiIndexEntry indexEntry = new PypiIndexEntry(realName, PypiUtils.normalizePackageName(realName), requiresPython, yanked);
        this.existingIndex.add(indexEntry);
    }

    @Override
    public void deletePypiArtifact(@NonNull PackageArtifact artifact) {
        if (artifact == null) {
            throw new NullPointerException("artifact is marked non-null but is null");
        } else {
            // The un-normalized name comes from the artifact through a metadata extractor, so it
            // can match the realName used when the entry was added.
            String packageName = PypiUtils.getUnNormalizedPackageNameFromArtifact(artifact, new PypiMetadataExtractor(true, this.packageHandlerService));
            // This is a lookup key with an empty link and null fields. Removal finds the stored
            // entry only if the set's ordering treats the two as equal despite those differing
            // fields.
            PypiIndexEntry indexEntry = new PypiIndexEntry(packageName, "", null, null);
            // Searches repoKey for every artifact whose pypi.name property equals the
            // un-normalized name.
            List<PackageArtifact> artifacts = this.searchService.findArtifactsByPropKeyAndVal(new PackageSearchContext(this.repoKey, ""), Map.of("pypi.name", packageName)).toList();

            // A result at a different path means the distribution still has files, for example an
            // sdist remaining after one wheel is deleted, so the entry stays. A result at the
            // deleted artifact's own path does not count.
            for (PackageArtifact sameDistribution : artifacts) {
                if (!artifact.getPath().equals(sameDistribution.getPath())) {
                    log.debug("There are other artifacts for distribution {}, no need to update index", packageName);
                    return;
                }
            }

            log.info("Removing distribution '{}' from PyPI index of repo {}", packageName, artifact.getRepoKey());
            this.existingIndex.remove(indexEntry);
        }
    }

    @Override
    public void writeData() throws PackageException {
        // An empty set writes nothing: an existing .pypi/simple.html is undeployed, and if there
        // is none, nothing happens.
        if (!CollectionUtils.isNullOrEmpty(this.existingIndex)) {
            log.info("Writing PyPI index for repo '{}' (at {})", this.repoKey, ".pypi/simple.html");
            if (this.shouldStreamIndex) {
                this.uploadService.upload(this.repoKey, ".pypi/simple.html", (new PypiSimpleIndex(this.existingIndex)).toInputStream());
            } else {
                this.uploadService.upload(this.repoKey, ".pypi/simple.html", new PypiOutputToIndexStream(this.executor, this.existingIndex));
            }
        } else if (this.repositoryService.exists(this.repoKey, ".pypi/simple.html")) {
            log.info("Removing stale PyPi index for repo '{}' (at {})", this.repoKey, ".pypi/simple.html");
            this.repositoryService.undeployArtifact(this.repoKey, ".pypi/simple.html");
        }

    }

    @Override
    public String getIndexerName() {
        // Returned for identification only; this class does not use it itself.
        return "Repo Simple Indexer, Repo : " + this.repoKey;
    }
}
