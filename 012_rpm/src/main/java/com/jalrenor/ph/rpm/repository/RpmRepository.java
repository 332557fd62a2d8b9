/*
 * Base type for every YUM handler. Its default getPackageType reports YUM to the generic
 * repository layer.
 */
package com.jalrenor.ph.rpm.repository;

import com.jalrenor.ph.repository.PackageRepository;

import org.talleto.common.repo.PackageType;

public interface RpmRepository extends PackageRepository {

    default PackageType getPackageType() {
        return PackageType.YUM;
    }

}
