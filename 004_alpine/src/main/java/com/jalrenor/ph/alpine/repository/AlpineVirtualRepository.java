/*
 * Serves an Alpine virtual repository by merging APKINDEX files from its member repositories. For
 * index requests, extract reads each member index into rows grouped by package name. The
 * resolution framework then combines them, and toInputStream writes the merged entries back out as
 * a signed tar.gz. Merged results are cached per hash under a .index folder through
 * VirtualCachePathHandler.
 */
package com.jalrenor.ph.alpine.repository;

import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.virtual.PackageMetadataVersionsSet;
import com.jalrenor.ph.virtual.PackageVirtualRepoMetadataMergerController;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.virtual.VirtualResolutionStrategyType;
import com.jalrenor.ph.alpine.indexer.AlpineIndexReader;
import com.jalrenor.ph.alpine.indexer.AlpineMetadataRow;
import com.jalrenor.ph.alpine.model.AlpineIndexEntry;
import com.jalrenor.ph.alpine.sign.AlpineIndexSignUtils;
import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.alpine.util.TarGzUtils;
import com.jalrenor.ph.alpine.workqueue.AlpineWorkQueueInfosConfig;
import com.jalrenor.ph.handler.VirtualCachePathHandler;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class AlpineVirtualRepository implements AlpineRepository, PackageVirtualRepository<AlpineMetadataRow>,
        PackageVirtualRepoMetadataMergerController<AlpineMetadataRow> {
    private final PackageHandlerService packageHandlerService;
    private final VirtualCachePathHandler virtualCachePathHandler;

    public AlpineVirtualRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        // The handler recognises index requests with isAPKIndexFile and maps them to cache
        // locations with getPackagesCachePath.
        this.virtualCachePathHandler = new VirtualCachePathHandler(AlpineIndexUtils::isAPKIndexFile, this::getPackagesCachePath, packageHandlerService.repositoryService(), packageHandlerService.securityService());
    }

    private String getPackagesCachePath(String hash, PackageRequestContext packageRequestContext) {
        String path = packageRequestContext.getPath();
        // Joins .index, the parent folder of the request and a hash-prefixed file name, so each
        // distinct merge result for a folder gets its own cache file. For example, parent
        // main/x86_64 and hash abc give .index/main/x86_64/abc-APKINDEX.tar.gz when the separator
        // is a slash.
        return String.join(PathUtils.PATH_SEPARATOR, ".index", PathUtils.getParent(path), hash + "-APKINDEX.tar.gz");
    }

    @NotNull
    public Map<String, LinkedHashSet<AlpineMetadataRow>> extract(InputStream is, String virtualRepoKey, String localRepoKey,
                                                                 PackageRepo sourceRepo) throws PackageVirtualTraversalException {
        Map<String, LinkedHashSet<AlpineMetadataRow>> result = Maps.newHashMap();

        try {
            Set<AlpineIndexEntry> entries = AlpineIndexReader.readApkIndexFileToFullRepresentation(is);
            for (AlpineIndexEntry alpineEntry : entries) {
                AlpineMetadataRow alpineMetadataRow = new AlpineMetadataRow(alpineEntry);
                // Rows are grouped by package name, and each group is a LinkedHashSet so index
                // order is kept and equal rows appear once.
                LinkedHashSet<AlpineMetadataRow> alpineMetadataRows = result.computeIfAbsent(alpineMetadataRow.getAlpineMetadata().getPackageName(), name -> new LinkedHashSet<>());
                alpineMetadataRows.add(alpineMetadataRow);
            }
        } catch (Exception e) {
            // Any failure becomes a generic 500 Internal error carrying the original message.
            throw new PackageVirtualTraversalException(500, "Internal error", e.getMessage(), e);
        }

        return result;
    }

    @NotNull
    public InputStream toInputStream(Map<String, PackageMetadataVersionsSet<AlpineMetadataRow>> metadata,
                                     PackageRequestContext requestContext) throws PackageVirtualTraversalException {
        log.debug("Starting to rewrite {} Alpine metadata rows.", metadata.entrySet().size());

        // A HashSet keeps one copy of entries that are equal by their equals method, but its
        // iteration order is unspecified. The merged index therefore lists packages in no fixed
        // order.
        Set<AlpineIndexEntry> mergedResults = new HashSet<>();

        // Every version the resolver kept, for every package name, is flattened into one set; the
        // map keys are not needed here.
        for (Map.Entry<String, PackageMetadataVersionsSet<AlpineMetadataRow>> entry : metadata.entrySet()) {
            Set<AlpineMetadataRow> values = entry.getValue().getVersions();
            for (AlpineMetadataRow alpineMetadataRow : values) {
                AlpineIndexEntry newPackage = alpineMetadataRow.getAlpineMetadata();
                mergedResults.add(newPackage);
            }
        }

        try {
            log.debug("Streaming merged Alpine APKINDEX file with {} entries.", mergedResults.size());
            return createAndSignMergedIndex(requestContext.getRepoKey(), mergedResults);
        } catch (Exception e) {
            log.error("Error occurred while merging APKINDEX.tar.gz file for repository {}: {}",
                    requestContext.getRepoKey(), e.getMessage());
            log.debug("", e);
            throw new PackageVirtualTraversalException(500, "Internal error", e.getMessage(), e);
        }
    }

    /**
     * Writes the entries as text to a temp APKINDEX file and packs it as a single APKINDEX entry
     * in a tar.gz. AlpineIndexSignUtils then signs it for the repository, using the plain index
     * path, and the resulting file is opened as a stream.
     */
    private InputStream createAndSignMergedIndex(String repoKey, Set<AlpineIndexEntry> mergeEntries) throws IOException {
        // Both temp files live in the upload temp directory. The finally block removes them
        // whether building and signing succeed or fail.
        File tempUploadDir = packageHandlerService.uploadService().getTempUploadDir();
        Path tempDir = tempUploadDir.toPath();
        File tempIndex = Files.createTempFile(tempDir, "APKINDEX", "").toFile();
        File tempIndexTarGz = Files.createTempFile(tempDir, "APKINDEX.unsigned.tar.gz", "").toFile();
        try (OutputStream sink = new FileOutputStream(tempIndex);
             OutputStreamWriter writer = new OutputStreamWriter(sink)) {
            for (AlpineIndexEntry entry : mergeEntries) {
                // Each entry's toString supplies its full index text, and the entries are appended
                // back to back with no separator added here.
                writer.append(entry.toString());
            }
            // Flushed before compression so the whole text is on disk when TarGzUtils reads the
            // file.
            writer.flush();
            TarGzUtils.compressOneFileIntoTarGz(tempIndexTarGz, tempIndex, "APKINDEX");
            // The signer returns the file to stream, and that file replaces the unsigned archive
            // reference.
            tempIndexTarGz = AlpineIndexSignUtils.signIndexFile(packageHandlerService, repoKey, tempIndex.getPath(), tempIndexTarGz);
            return new FileInputStream(tempIndexTarGz);
        } finally {
            FileUtils.deleteQuietly(tempIndex);
            FileUtils.deleteQuietly(tempIndexTarGz);
        }
    }

    public String getCachePath(PackageRequestContext context) {
        return virtualCachePathHandler.getCachePath(context);
    }

    @Nonnull
    public VirtualResolutionStrategyType getVirtualResolutionStrategy(PackageRequestContext requestContext) {
        // Only APKINDEX requests get MERGER, so member indexes are combined; every other path
        // takes RESOLVER.
        if (AlpineIndexUtils.isAPKIndexFile(requestContext.getPath())) {
            return VirtualResolutionStrategyType.MERGER;
        }
        return VirtualResolutionStrategyType.RESOLVER;
    }

    @Nonnull
    @Override
    public String getVirtualMetadataWorkQueueName() {
        return AlpineWorkQueueInfosConfig.ALPINE_VIRTUAL_METADATA_WQ_NAME;
    }
}
