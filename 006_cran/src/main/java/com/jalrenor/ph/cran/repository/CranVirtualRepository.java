/*
 * Serves CRAN requests for a virtual repository by merging the PACKAGES index files of its member
 * repositories. extract parses one member's PACKAGES stream into rows grouped by package name, and
 * toInputStream folds the grouped rows back into a single index that keeps the newest version for
 * each name and path. getVirtualResolutionStrategy sends PACKAGES paths and the three related file
 * names to merging and all other paths to single-member resolution, while assertValidContext
 * answers 404 for those related names. Deploys are handed to command objects built on each call
 * from the shared services, and moving archives is refused.
 */
package com.jalrenor.ph.cran.repository;

import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.virtual.PackageMetadataVersionsSet;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.virtual.VirtualResolutionStrategyType;
import com.jalrenor.ph.cran.handler.CranDeployBinaryCommand;
import com.jalrenor.ph.cran.handler.CranDeploySourceCommand;
import com.jalrenor.ph.cran.indexer.CranMetadataRow;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.indexer.model.CranMetadataKey;
import com.jalrenor.ph.cran.indexer.model.CranPackagesMetadata;
import com.jalrenor.ph.cran.utils.CranPackagesParser;
import com.jalrenor.ph.cran.utils.CranVersionComparator;
import com.jalrenor.ph.handler.VirtualCachePathHandler;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.cran.spring.CranWorkQueueInfosConfig;
import com.jalrenor.ph.util.PathUtils;
import com.jalrenor.ph.virtual.PackageVirtualRepoMetadataMergerController;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CranVirtualRepository implements CranRepository, PackageVirtualRepository<CranMetadataRow>,
        PackageVirtualRepoMetadataMergerController<CranMetadataRow> {
    /**
     * File names that are never merged; assertValidContext rejects them, yet
     * getVirtualResolutionStrategy still classifies them as merger paths.
     */
    private static final Set<String> invalidPackagesFileFormats = Set.of("PACKAGES.in", "PACKAGES.gz", "PACKAGES.rds");
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerSecurityService securityService;
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerUploadService uploadService;
    private final VirtualCachePathHandler virtualCachePathHandler;

    public CranVirtualRepository(PackageHandlerService packageHandlerService) {
        this.repositoryService = packageHandlerService.repositoryService();
        this.downloadService = packageHandlerService.downloadService();
        this.securityService = packageHandlerService.securityService();
        this.uploadService = packageHandlerService.uploadService();
        // The handler gets this instance's PACKAGES predicate and hashed cache-path builder as
        // callbacks, plus the repository and security services, so the CRAN-specific path rules
        // stay in this class.
        this.virtualCachePathHandler = new VirtualCachePathHandler(this::isPackagesFileFormat, this::getPackagesCachePath,
                repositoryService, securityService);
    }

    @Override
    public Response deploySource(String repoKey, InputStream inputStream) {
        // A fresh command is built for every request from the injected services, so this
        // repository keeps no deploy state between calls.
        return new CranDeploySourceCommand(repositoryService, downloadService, uploadService, securityService)
                .deploySource(repoKey, inputStream);

    }

    @Override
    public Response deployBinary(String repoKey, String distribution, String rVersion, InputStream inputStream) {
        return new CranDeployBinaryCommand(repositoryService, downloadService, uploadService, securityService)
                .deployBinary(repoKey, distribution, rVersion, inputStream);
    }

    @Override
    public Response moveArchives(String repoKey) {
        // Always fails, so the move-archives endpoint on a virtual repository ends in an unchecked
        // exception instead of returning a Response.
        throw new UnsupportedOperationException("Cannot move archives on a virtual repository");
    }

    @Nonnull
    @Override
    public Map<String, LinkedHashSet<CranMetadataRow>> extract(InputStream is, String virtualRepoKey, String originalPath,
                                                               PackageRepo sourceRepo) throws PackageVirtualTraversalException {
        // Maps each package name to its rows; when the parser yields null, an empty map is
        // returned.
        Map<String, LinkedHashSet<CranMetadataRow>> result = Maps.newHashMap();
        try {
            CranPackagesMetadata packagesMetadata = CranPackagesParser.parse(is);
            if (packagesMetadata != null) {
                Map<CranMetadataKey, CranMetadata> entries = packagesMetadata.getEntries();
                for (CranMetadata cranMetadata : entries.values()) {
                    CranMetadataRow cranMetadataRow = new CranMetadataRow(cranMetadata);
                    // Rows are grouped by name only, so every version and path of one package
                    // lands in the same set. The LinkedHashSet keeps first-seen order and drops
                    // rows equal to one already added.
                    Set<CranMetadataRow> cranMetadataRows = result.computeIfAbsent(cranMetadataRow.getCranMetadata().getName(), (v) -> new LinkedHashSet<>());
                    cranMetadataRows.add(cranMetadataRow);
                }
            } else {
                // A null parse result is only logged, not thrown, and the caller receives the
                // empty map.
                logInputStreamIsNullError(virtualRepoKey, originalPath);
            }
        } catch (Exception e) {
            // Any failure, parse errors included, becomes a traversal exception with status 500
            // that keeps the original cause.
            throw new PackageVirtualTraversalException(500, "Internal error", e.getMessage(), e);
        }
        return result;
    }

    private void logInputStreamIsNullError(String virtualRepoKey, String originalPath) {
        String msg = String.format("Failed to extract cran metadata for repo:%s, path:%s, reason: input stream is null", virtualRepoKey, originalPath);
        log.error(msg);
    }

    @Nonnull
    @Override
    public InputStream toInputStream(Map<String, PackageMetadataVersionsSet<CranMetadataRow>> metadata, PackageRequestContext requestContext) {
        // Entries are keyed by name plus path, so the same package name under two different paths
        // stays as two separate entries.
        CranPackagesMetadata cranPackagesMetadata = new CranPackagesMetadata();
        for (Map.Entry<String, PackageMetadataVersionsSet<CranMetadataRow>> entry : metadata.entrySet()) {
            Set<CranMetadataRow> values = entry.getValue().getVersions();
            for (CranMetadataRow cranMetadataRow : values) {
                CranMetadata newPackage = cranMetadataRow.getCranMetadata();
                CranMetadataKey metadataKey = new CranMetadataKey(newPackage.getName(), newPackage.getPath());
                // Example: rows 1.0 then 1.2 with the same key store 1.0 first, then replace it
                // because isAfter(1.2, 1.0) holds. Whenever isAfter returns false, the row met
                // earlier in iteration stays.
                CranMetadata oldPackage = cranPackagesMetadata.getEntries().get(metadataKey);
                // keep only the newest version per name and path
                if (oldPackage == null || isAfter(newPackage, oldPackage)) {
                    cranPackagesMetadata.getEntries().put(metadataKey, newPackage);
                }
            }
        }
        return cranPackagesMetadata.stream();
    }

    @Nonnull
    @Override
    public VirtualResolutionStrategyType getVirtualResolutionStrategy(PackageRequestContext packageRequestContext) {
        // Example: a path "src/contrib/PACKAGES" ends in PACKAGES and gives MERGER. A path whose
        // file name is "PACKAGES.gz" is in the set and also gives MERGER. A path ending in
        // "foo_1.0.tar.gz" matches neither test and gives RESOLVER.
        String path = packageRequestContext.getPath();
        if (isPackagesFileFormat(path) || invalidPackagesFileFormats.contains(PathUtils.getFileName(path))) {
            return VirtualResolutionStrategyType.MERGER;
        }
        return VirtualResolutionStrategyType.RESOLVER;
    }

    /**
     * PACKAGES.in/.gz/.rds are not merged: they answer 404 so that R falls back to the merged PACKAGES.
     */
    @Override
    public void assertValidContext(PackageRequestContext requestContext) throws PackageException {
        // Only the file name is compared, so these names are refused at any directory depth.
        String fileName = PathUtils.getFileName(requestContext.getPath());
        if (invalidPackagesFileFormats.contains(fileName)) {
            throw new PackageException(404, "Not_Found", "Packages file format is not supported.");
        }
    }

    @Override
    public String getCachePath(PackageRequestContext context) {
        return virtualCachePathHandler.getCachePath(context);
    }

    @Nonnull
    @Override
    public String getVirtualMetadataWorkQueueName() {
        return CranWorkQueueInfosConfig.CRAN_V2_METADATA_WQ_NAME;
    }

    private String getPackagesCachePath(String hash, PackageRequestContext packageRequestContext) {
        String path = packageRequestContext.getPath();
        String fileName = PathUtils.getFileName(path);
        return String.join("/", ".packages", PathUtils.getParent(path), hash + "-" + fileName);
    }

    /**
     * Returns true when the first package's version is later than the second's by
     * CranVersionComparator; the argument order matters.
     */
    private boolean isAfter(CranMetadata firstPackage, CranMetadata secondPackage) {
        return CranVersionComparator.isAfter(firstPackage.getVersion(), secondPackage.getVersion());
    }

    /**
     * Plain suffix test: a null path is false, "PACKAGES.gz" is false, and any path whose last
     * characters are PACKAGES is true.
     */
    private boolean isPackagesFileFormat(String path) {
        return path != null && path.endsWith("PACKAGES");
    }

}
