/*
 * Supplies fixed answers for the HUGGINGFACEML package type. Every path counts as a package
 * artifact, and no path is locally generated or expirable. No view info or component IDs are
 * given, and every property key counts as locally generated. The constructor takes the artifact
 * service from the package handler service once.
 */
package com.jalrenor.ph.mlmodel.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class MlModelSpecification implements PackageSpecification {
    private final PackageHandlerArtifactService artifactService;
    public MlModelSpecification(PackageHandlerService packageHandlerService) {
        // A null packageHandlerService makes this throw NullPointerException.
        artifactService = packageHandlerService.downloadService();
    }

    @Override
    public PackageType getPackageType() {
        return PackageType.HUGGINGFACEML;
    }

    @Override
    public boolean isPackageArtifact(String path) {
        return true;
    }

    @Override
    public PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException {
        // Callers get null here for any repo and path.
        return null;
    }

    @Override
    public Map<String, String> getPackageComponentId(String repoKey, String path) {
        // Map.of() is immutable, so callers cannot add entries to it.
        return Map.of();
    }

    @Override
    public boolean isLocalGenerated(@NotNull String path) {
        return false;
    }

    @Override
    public boolean isExpirable(String repoKey, @NotNull String path) {
        return false;
    }

    @Override
    public boolean isLocallyGeneratedProperty(@NotNull String propertyKey) {
        // Any property key, even an empty one, yields true.
        return true;
    }
}
