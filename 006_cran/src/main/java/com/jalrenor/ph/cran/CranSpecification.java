/*
 * Describes the CRAN package type to the package handler by answering path and property questions
 * and by building view and component data from stored artifacts. Path checks delegate to
 * CranMetadataUtils, with PACKAGES index files viewable and anything under .temp treated as
 * locally generated. getPackageViewInfo fetches the artifact through the handler's download
 * service, runs CranMetadataExtractor on it and copies the extracted fields and dependency lists
 * into a CranViewInfo. getPackageComponentId instead reads the cran.name and cran.version
 * properties already stored on the artifact. The only mutable state is the lazily built set of
 * locally generated property keys.
 */
package com.jalrenor.ph.cran;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.cran.indexer.CranMetadataExtractor;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.indexer.model.CranPackageDependencyMetadata;
import com.jalrenor.ph.cran.indexer.model.CranViewInfo;
import com.jalrenor.ph.cran.utils.CranMetadataUtils;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;

/**
 * Hosts input specific to the Cran package type
 */
@Slf4j
public class CranSpecification implements PackageSpecification {
    /**
     * Stays null until getLocallyGeneratedPropertySet first runs, then holds the same set for
     * later calls.
     */
    private Set<String> locallyGenerateProperties;
    private final PackageHandlerService packageHandlerService;

    public CranSpecification(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Override
    public PackageType getPackageType() {
        return PackageType.CRAN;
    }

    /**
     * Specifies whether a given file is an "expirable" file or, in other words, a package metadata file.
     */
    @Override
    public boolean isExpirable(String repoKey, @Nonnull String path) {
        // The repository key is not consulted; only the path decides whether a file is expirable
        // metadata.
        return CranMetadataUtils.isMetadata(path);
    }

    /**
     * Specifies whether a given file is a locally generated file
     */
    @Override
    public boolean isLocalGenerated(@Nonnull String path) {
        // Metadata files count as generated, as does any path whose first characters are .temp,
        // regardless of what follows.
        return CranMetadataUtils.isMetadata(path) || path.startsWith(".temp");
    }

    /**
     * Specifies whether a given file should be viewable or not
     */
    @Override
    public boolean isFileViewable(@Nonnull String path) {
        // Matches a PACKAGES file inside some directory, e.g. src/contrib/PACKAGES; a bare
        // PACKAGES at the root has no slash before it and is not viewable.
        return path.endsWith("/PACKAGES");
    }

    /**
     * A specific set of properties which are settable during the local retrieval of a package artifact
     *
     * @return true if the given property key is a locally generated property key
     */
    @Override
    public boolean isLocallyGeneratedProperty(@Nonnull String propertyKey) {
        return getLocallyGeneratedPropertySet().contains(propertyKey);
    }

    @Override
    public boolean isPackageArtifact(String path) {
        // A path is a package artifact when CranMetadataUtils classifies it as either a CRAN
        // source file or a CRAN binary file.
        return CranMetadataUtils.isCranSourceFile(path) || CranMetadataUtils.isCranBinaryFile(path);
    }

    /**
     * Get information to be present in the package view dialog
     *
     * @param repoKey     - Repository key where the artifact is
     * @param artifactUri - Path to artifact
     * @return The view information for the given artifact
     * @throws PackageException when view information retrieval fails
     */
    @Override
    public PackageViewInfo getPackageViewInfo(String repoKey, String artifactUri) throws PackageException {
        try {
            // The same download service fetches the artifact and is handed to the extractor, so
            // both work against one service instance.
            PackageHandlerArtifactService downloadService = packageHandlerService.downloadService();
            PackageArtifact artifactInfo = downloadService.getArtifact(repoKey, artifactUri);
            CranMetadataExtractor metadataExtractor = new CranMetadataExtractor(downloadService);
            CranMetadata metadata = metadataExtractor.extract(artifactInfo);

            // cran info
            CranViewInfo.CranInfo cranViewInfo = new CranViewInfo.CranInfo(
                    metadata.getName(),
                    metadata.getVersion(),
                    metadata.getTitle(),
                    metadata.getAuthor(),
                    metadata.getMaintainer(),
                    metadata.getDescription(),
                    metadata.getLicense(),
                    metadata.getNeedsCompilation()
            );

            // dependencies
            List<CranViewInfo.CranDependencyMetadataInfo> cranDependencies = fromDependencyMetaDataList(metadata.getDependencies());
            // Each dependency list maps element by element to name and version pairs; a null list
            // from the metadata stays null in the view rather than becoming empty.
            List<CranViewInfo.CranDependencyMetadataInfo> cranImports = fromDependencyMetaDataList(metadata.getImports());
            List<CranViewInfo.CranDependencyMetadataInfo> cranSuggests = fromDependencyMetaDataList(metadata.getSuggests());

            return new CranViewInfo(cranViewInfo, cranDependencies, cranImports, cranSuggests);
        } catch (PackageException e) {
            // Only PackageException is logged here, with its internal reason, and then rethrown
            // unchanged; other exceptions pass through without this log line.
            log.error("Failed to extract cran metadata from an Artifact at: {}/{}, reason: {}", repoKey, artifactUri, e.getInternalReason(), e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getPackageComponentId(String repoKey, String artifactUri) throws PackageException {
        PackageArtifact artifactInfo = packageHandlerService.downloadService().getArtifact(repoKey, artifactUri);
        Map<String, String> id = new HashMap<>();
        // Uses properties already stored on the artifact rather than re-extracting metadata from
        // its contents.
        Set<String> names = artifactInfo.getProperties().get("cran.name");
        Set<String> versions = artifactInfo.getProperties().get("cran.version");
        // Both keys are added only when both sets have values; if either is empty the returned map
        // is empty, and with several values findAny picks any one of them.
        if (!names.isEmpty() && !versions.isEmpty()) {
                id.put("cran.name", names.stream().findAny().orElse(""));
                id.put("cran.version", versions.stream().findAny().orElse(""));
        }
        return id;
    }

    private Set<String> getLocallyGeneratedPropertySet() {
        if (locallyGenerateProperties == null) {
            // Set.of gives an immutable set; any key not listed here, including every key outside
            // these cran.* names, makes isLocallyGeneratedProperty return false.
            locallyGenerateProperties = Set.of(
                    "cran.name",
                    "cran.version",
                    "cran.title",
                    "cran.author",
                    "cran.maintainer",
                    "cran.description",
                    "cran.license",
                    "cran.path",
                    "cran.dependencies",
                    "cran.imports",
                    "cran.suggests");
        }
        return locallyGenerateProperties;
    }
    private List<CranViewInfo.CranDependencyMetadataInfo> fromDependencyMetaDataList(List<CranPackageDependencyMetadata> metadata) {
        return metadata == null ? null : metadata.stream().map(this::fromDependencyMetaData).collect(Collectors.toList());
    }

    private CranViewInfo.CranDependencyMetadataInfo fromDependencyMetaData(CranPackageDependencyMetadata metadata) {
        // Only name and version are carried over into the view model.
        return new CranViewInfo.CranDependencyMetadataInfo(
                metadata.name,
                metadata.version
        );
    }
}
