/*
 * Describes Alpine package rules to the generic package handler. It recognizes Alpine artifacts
 * through AlpineIndexUtils and treats any path ending in APKINDEX.tar.gz as both expirable and
 * locally generated. It builds the UI view by reading an artifact through the download service and
 * extracting its Alpine metadata. It reports a fixed set of five alpine.* property keys as locally
 * generated, and it supplies no component ids.
 */
package com.jalrenor.ph.alpine.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.alpine.indexer.AlpineMetadataExtractor;
import com.jalrenor.ph.alpine.model.AlpineMetadata;
import com.jalrenor.ph.alpine.model.view.AlpineViewInfo;
import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.talleto.common.repo.PackageType;

public class AlpineSpecification implements PackageSpecification {

    /**
     * Filled lazily on first lookup by getLocallyGeneratedPropertySet and then reused.
     */
    private Set<String> locallyGenerateProperties;
    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerArtifactService artifactService;

    public AlpineSpecification(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        // Artifacts for the view info are fetched through the download service.
        this.artifactService = packageHandlerService.downloadService();
    }

    @Override
    public PackageType getPackageType() {
        return PackageType.ALPINE;
    }

    @Override
    public boolean isPackageArtifact(String path) {
        return AlpineIndexUtils.isAlpineFile(path);
    }

    @Override
    public boolean isExpirable(String repoKey, @Nonnull String path) {
        // Suffix match only, so "v3/main/x86_64/APKINDEX.tar.gz" qualifies while
        // "APKINDEX.tar.gz.bak" does not. The repo key plays no part.
        return path.endsWith("APKINDEX.tar.gz");
    }

    @Override
    public boolean isLocalGenerated(@Nonnull String path) {
        return path.endsWith("APKINDEX.tar.gz");
    }

    @Override
    public boolean isLocallyGeneratedProperty(@Nonnull String propertyKey) {
        return getLocallyGeneratedPropertySet().contains(propertyKey);
    }

    @Override
    public PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException {
        PackageArtifact artifact = artifactService.getArtifact(repoKey, path);
        // A fresh extractor parses the artifact on every call, and nothing is cached between
        // views.
        AlpineMetadata metaData = new AlpineMetadataExtractor(packageHandlerService).extractAlpineFile(artifact);
        return new AlpineViewInfo(metaData);
    }

    @Override
    public Map<String, String> getPackageComponentId(String repoKey, String path) throws PackageException {
        // Alpine artifacts carry no component id, so callers always get an empty, immutable map.
        return Collections.emptyMap();
    }

    private Set<String> getLocallyGeneratedPropertySet() {
        if (locallyGenerateProperties == null) {
            // Set.of returns an immutable set, so callers cannot change which keys count as
            // generated.
            locallyGenerateProperties = Set.of("alpine.name", "alpine.version", "alpine.branch", "alpine.repository",
                    "alpine.architecture");
        }
        return locallyGenerateProperties;
    }
}
