/*
 * Rebuilds an Alpine repository's signed APKINDEX.tar.gz from work items. indexItems handles items
 * one at a time: add and delete items mark the package path for removal if the current index lists
 * it, add items also queue a freshly extracted entry, and reindex items queue entries for every
 * artifact the search finds with the .apk extension. updateApkIndexFile then streams the stored
 * index (or nothing, on reindex) through a filter built from the two pending sets into a temp
 * file. That file is packed as a tar.gz, signed and uploaded, or the stored index is undeployed
 * when the result is empty. The pending sets are shared instance state, so concurrent calls on one
 * instance would mix their entries.
 */
package com.jalrenor.ph.alpine.indexer;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.alpine.model.AlpineBaseIndexEntry;
import com.jalrenor.ph.alpine.model.AlpineIndexEntry;
import com.jalrenor.ph.alpine.model.AlpineMetadata;
import com.jalrenor.ph.alpine.sign.AlpineIndexSignUtils;
import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.alpine.util.TarGzUtils;
import com.jalrenor.ph.alpine.workqueue.AlpineAddWorkItem;
import com.jalrenor.ph.alpine.workqueue.AlpineDeleteWorkItem;
import com.jalrenor.ph.alpine.workqueue.AlpineReindexWorkItem;
import com.jalrenor.ph.alpine.workqueue.AlpineWorkItem;
import com.jalrenor.ph.index.stream.IncrementalIndexStreamer;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

/**
 * Collects APKINDEX changes from work items and rewrites the signed APKINDEX.tar.gz for each
 * item's path. The pending add and delete sets are instance fields that are cleared before each
 * item is processed, so every update starts from empty sets.
 */
@Slf4j
public class AlpineMetadataIndexer {

    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerUploadService uploadService;
    private final PackageHandlerService packageHandlerService;

    /**
     * Serialized entries (AlpineIndexEntry.toString()) to write into the next index; filled by
     * addIndex and handed to AlpineIndexIncrementalFilter.
     */
    private final Set<String> indexesToAdd = new HashSet<>();
    /**
     * Artifact paths whose existing entries should be left out of the next index; filled only by
     * markPackageForRemovalIfExists.
     */
    private final Set<String> indexesToDelete = new HashSet<>();


    /**
     * All collaborators are fetched from the given service once, here, and reused for every later
     * call.
     */
    public AlpineMetadataIndexer(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.repositoryService = packageHandlerService.repositoryService();
        this.downloadService = packageHandlerService.downloadService();
        this.uploadService = packageHandlerService.uploadService();
    }

    public void indexItems(List<AlpineWorkItem> tasks) throws PackageException {
        for (AlpineWorkItem task: tasks) {
            boolean reindex = false;
            // Clearing per item keeps entries queued for the previous item out of this item's
            // index.
            indexesToAdd.clear();
            indexesToDelete.clear();
            long indexStartTime = System.currentTimeMillis();
            String compressedAPKIndexPath = AlpineIndexUtils.getCompressedApkIndexPath(task.getPath());
            //markers for adding and removing denoting if package should be included in the index file
            if (task instanceof AlpineAddWorkItem) {
                AlpineAddWorkItem alpineAddWorkItem = (AlpineAddWorkItem) task;
                // Marking first, then queuing a new entry, means a package re-uploaded to a path
                // already in the index reaches the filter both as a removal and as an addition.
                markPackageForRemovalIfExists(alpineAddWorkItem.getArtifact(), compressedAPKIndexPath);
                addIndex(alpineAddWorkItem);
            } else if (task instanceof AlpineDeleteWorkItem) {
                AlpineDeleteWorkItem alpineDeleteWorkItem = (AlpineDeleteWorkItem) task;
                markPackageForRemovalIfExists(alpineDeleteWorkItem.getArtifact(), compressedAPKIndexPath);
            } else if (task instanceof AlpineReindexWorkItem) {
                // Reindex rebuilds from scratch: with this flag, updateApkIndexFile reads nothing
                // from the stored index and starts from an empty stream.
                reindex = true;
                AlpineReindexWorkItem alpineReindexWorkItem = (AlpineReindexWorkItem) task;
                reindex(alpineReindexWorkItem);
            } else {
                // This return ends the whole call, so items after an unknown type in the list are
                // not processed.
                log.warn("No index action determined");
                //invalid task, no need to update APKINDEX
                return;
            }
            log.debug("Updating APKINDEX for repository {}", task.getRepoKey());

            // Each item triggers its own full rewrite of the index file, even when several items
            // share the same index path.
            updateApkIndexFile(task.getRepoKey(), task.getPath(), compressedAPKIndexPath, reindex);
            log.debug("Finished indexing APKINDEX file at {}/{}. took {} ms", task.getRepoKey(), task.getPath(), AlpineIndexUtils.totalTimeSince(indexStartTime));
        }
    }

    /**
     * Only additions are queued and indexesToDelete stays empty; since the caller then starts from
     * an empty stream, the new index holds just the entries built here.
     */
    private void reindex(AlpineReindexWorkItem task) {
        List<PackageArtifact> artifacts = packageHandlerService.searchService()
                .findArtifactsByExtension(task.getRepoKey(), task.getPath(), new String[]{".apk"})
                .toList();
        for (PackageArtifact artifact : artifacts) {
            AlpineAddWorkItem alpineAddWorkItem = new AlpineAddWorkItem(artifact.getRepoKey(), artifact.getPath(), artifact);
            addIndex(alpineAddWorkItem);
        }
    }

    /**
     * Extraction errors are logged and swallowed, and a null metadata result is skipped, so a
     * package that cannot be read simply gets no entry.
     */
    private void addIndex(AlpineAddWorkItem task) {
        PackageArtifact artifact = task.getArtifact();
        String path = task.getPath();
        String repoKey = task.getRepoKey();
        try {
            log.debug("Extracting Alpine metadata for repo '{}' on path '{}'", repoKey, path);
            AlpineMetadata metadata = new AlpineMetadataExtractor(packageHandlerService).extractAlpineFile(artifact);

            log.debug("Indexing Alpine metadata for repo '{}' on path '{}'", repoKey, path);
            if (null != metadata) {
                indexesToAdd.add(new AlpineIndexEntry(artifact, metadata).toString());
            }
        } catch (Exception e) {
            log.error("Error occurred while indexing: {}", e.getMessage());
            log.debug("", e);
        }
    }

    /**
     * Parses the whole existing index just to compare paths, matching by exact string equality; a
     * missing or unreadable index yields an empty set, so nothing is marked.
     */
    private void markPackageForRemovalIfExists(PackageArtifact artifact, String compressedAPKIndexPath) {
        Set<AlpineBaseIndexEntry> currentIndices = readExistingIndex(artifact.getRepoKey(), compressedAPKIndexPath);
        List<String> existingArtifacts = currentIndices.stream().map(AlpineBaseIndexEntry::getArtifactPath).toList();
        if (existingArtifacts.contains(artifact.getPath())) {
            indexesToDelete.add(artifact.getPath());
        }
    }

    /**
     * Checks existsLocally here, whereas getApkIndexFileStream checks exists; any read error is
     * logged and returns the empty set rather than throwing.
     */
    private Set<AlpineBaseIndexEntry> readExistingIndex(String repoKey, String path) {
        log.debug("Reading existing APKINDEX.tar.gz file at {}:{}", repoKey, path);
        Set<AlpineBaseIndexEntry> currentApkIndexEntries = new HashSet<>();
        if (repositoryService.existsLocally(repoKey, path)) {
            try (InputStream indexStream = downloadService.getStream(repoKey, path)) {
                currentApkIndexEntries = AlpineIndexReader.readApkIndexFileToMinimalSet(indexStream);
                log.debug("Completed reading existing index for {}:{}", repoKey, path);
            } catch (Exception e) {
                log.error("Failed to read existing index on Alpine repository {} : {}", repoKey, e.getMessage());
                log.debug("", e);
            }
        }
        return currentApkIndexEntries;
    }

    private void updateApkIndexFile(String repoKey,String artifactPath, String compressedAPKIndexPath, boolean reindex) {
        log.debug("Updating APKIndex for repository {}", repoKey);
        try {
            File tempUploadDir = uploadService.getTempUploadDir();
            // mkdirs returns false when the directory already exists, so a false value is only
            // logged, not treated as a failure.
            boolean created = tempUploadDir.mkdirs();
            log.debug("Creation of temp directory for storing temp index file is successful:  {}", created);
            Path tempDir = tempUploadDir.toPath();

            // Receives the uncompressed APKINDEX text written by the streamer.
            File tempIndex = Files.createTempFile(tempDir, "APKINDEX", "").toFile();

            AlpineIndexIncrementalFilter alpineIndexIncrementalFilter = new AlpineIndexIncrementalFilter(indexesToAdd, indexesToDelete);
            // The existing index is decompressed into memory, and a read failure skips this
            // update so that the stored index is kept as it is.
            InputStream currentIndex = reindex ? new ByteArrayInputStream(new byte[0]) : getApkIndexFileStream(repoKey, compressedAPKIndexPath);
            // The temp file is removed before leaving so a skipped update leaves nothing behind in
            // the upload directory.
            if (currentIndex == null) {
                FileUtils.deleteQuietly(tempIndex);
                return;
            }

            // Reads the current entries from currentIndex and writes the result to tempIndex,
            // consulting the filter built from the add and delete sets.
            IncrementalIndexStreamer incrementalIndexStreamer = new IncrementalIndexStreamer(currentIndex, tempIndex, alpineIndexIncrementalFilter);

            //-----STREAMING--//
            incrementalIndexStreamer.write();

            //----- RETURN IF EMPTY---/
            if (tempIndex.length() == 0) {
                // When nothing remains to list, the stored APKINDEX.tar.gz is removed instead of
                // an empty archive being uploaded.
                repositoryService.undeployArtifact(repoKey, compressedAPKIndexPath);
                FileUtils.deleteQuietly(tempIndex);
                return;
            }

            //-----WRITE TO TAR.GZ--/
            File apkIndexTarGz = Files.createTempFile(tempDir, "APKINDEX.unsigned.tar.gz","").toFile();
            // The text is stored as the single tar entry named APKINDEX, the same name
            // getApkIndexFileStream reads back on the next update.
            TarGzUtils.compressOneFileIntoTarGz(apkIndexTarGz, tempIndex, "APKINDEX");
            FileUtils.deleteQuietly(tempIndex);

            // ----- SIGN ----//
            apkIndexTarGz = AlpineIndexSignUtils.signIndexFile(packageHandlerService, repoKey, compressedAPKIndexPath, apkIndexTarGz);

            //-----UPLOAD--//
            try (InputStream apkIndexStream = new FileInputStream(apkIndexTarGz)) {
                // Uploads the file returned by signIndexFile to the index path; the later cleanup
                // deletes that same returned file.
                uploadService.upload(repoKey, compressedAPKIndexPath, apkIndexStream);
            }

            //Clean Up
            FileUtils.deleteQuietly(apkIndexTarGz);
        } catch (IOException | PackageException e) {
            // IO and package errors are logged and not rethrown, so indexItems goes on with the
            // next item.
            log.error("Could not update APKINDEX.tar.gz at {}/{}. {}", repoKey, artifactPath, e.getMessage());
            log.debug("", e);
        }
    }

    /**
     * Returns the uncompressed APKINDEX bytes, an empty stream if the file is absent or lacks
     * that entry, or null if it cannot be read.
     */
    private InputStream getApkIndexFileStream(String repoKey, String indexFilePath) {
        try {
            if (repositoryService.exists(repoKey, indexFilePath)) {
                InputStream contentStream = downloadService.getStream(repoKey, indexFilePath);
                // A null result means the archive has no APKINDEX entry; control then falls
                // through to the empty stream below and a new index is started.
                byte[] apkIndexContent = TarGzUtils.readTarGzEntryIntoBytes(contentStream, "APKINDEX");
                if (apkIndexContent != null) {
                    log.debug("Updating index file at {}/{}", repoKey, indexFilePath);
                    return new ByteArrayInputStream(apkIndexContent);
                }
            }
        } catch (Exception e) {
            log.error("Failed to read content of index at path {}/{}, skipping index update. {}", repoKey, indexFilePath, e.getMessage());
            log.debug("", e);
            // Returning null rather than an empty stream stops the caller from writing an index
            // built only from pending additions, which would drop every existing entry.
            return null;
        }
        log.debug("Creating a new index file at path {}/{}.", repoKey, indexFilePath);
        return new ByteArrayInputStream(new byte[0]);
    }
}
