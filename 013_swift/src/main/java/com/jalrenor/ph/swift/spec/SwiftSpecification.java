/*
 * Declares the Swift package type and answers every other specification query with a fixed
 * default: no component ids, no view info, and false for the artifact, expiry and local-generation
 * checks, whatever the repository key or path.
 */
package com.jalrenor.ph.swift.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;

import java.util.Map;

import org.talleto.common.repo.PackageType;
import org.jetbrains.annotations.NotNull;

public class SwiftSpecification implements PackageSpecification {
    @Override
    public PackageType getPackageType() {
        return PackageType.SWIFT;
    }

    @Override
    public Map<String, String> getPackageComponentId(final String repoKey, final String path)
            throws PackageException {
        return Map.of();
    }

    @Override
    public PackageViewInfo getPackageViewInfo(final String repoKey, final String path) throws PackageException {
        // Callers get null rather than an empty view object, so any use of this result needs a
        // null check.
        return null;
    }

    @Override
    public boolean isPackageArtifact(String path) {
        return false;
    }

    @Override
    public boolean isExpirable(String repoKey, @NotNull String path) {
        return false;
    }

    @Override
    public boolean isLocalGenerated(@NotNull String path) {
        return false;
    }
}
