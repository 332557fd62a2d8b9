package com.jalrenor.ph.repository;

import org.talleto.common.repo.PackageType;

/**
 * Implemented by package-scoped components so they can be selected by the package type they serve.
 */
public interface PackageDiscriminator {
    /**
     * Get the package type of the package-scoped instance.
     * @return package type.
     *
     */
    PackageType getPackageType();
}
