/*
 * Describes Conan packages to the package-handler framework with fixed answers: the type is CONAN,
 * every path counts as a package artifact, and nothing is treated as expirable or locally
 * generated, or given component ids.
 */
package com.jalrenor.ph.conan.spec;

import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;

import org.talleto.common.repo.PackageType;
import org.jetbrains.annotations.NotNull;

public class ConanSpecification implements PackageSpecification {
    private final PackageHandlerService packageHandlerService;

    public ConanSpecification(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    public PackageType getPackageType() {
        return PackageType.CONAN;
    }

    /**
     * Answers false for any repository and path, so no Conan content is ever reported as
     * expirable.
     */
    public boolean isExpirable(String repoKey, @NotNull String path) {
        return false;
    }

    public boolean isLocalGenerated(@NotNull String path) {
        return false;
    }

    public boolean isLocallyGeneratedProperty(@NotNull String propertyKey) {
        return false;
    }

    /**
     * Accepts every path, because no check on the path is made.
     */
    public boolean isPackageArtifact(String path) {
        return true;
    }

    public PackageViewInfo getPackageViewInfo(String repoKey, String path) {
        return null;
    }

    /**
     * Gives an immutable empty map, so callers get no component id but never a null.
     */
    public Map<String, String> getPackageComponentId(String repoKey, String path) {
        return Map.of();
    }
}
