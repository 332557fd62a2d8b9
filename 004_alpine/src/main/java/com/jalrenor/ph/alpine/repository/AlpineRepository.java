/*
 * Common base for the local, remote and virtual Alpine repository types, fixing their package type
 * to ALPINE through a default method.
 */
package com.jalrenor.ph.alpine.repository;

import com.jalrenor.ph.repository.PackageRepository;

import org.talleto.common.repo.PackageType;

/**
 * Represents an Alpine-based repository.
 */
public interface AlpineRepository extends PackageRepository {
    /**
     * Retrieves the repository package type.
     *
     * @return the repository package type.
     */
    default PackageType getPackageType() {
        return PackageType.ALPINE;
    }
}
