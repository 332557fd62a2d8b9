/*
 * Declares the CRAN-specific operations, source deploy, binary deploy per distribution and R
 * version, and archive moves, that local and remote CRAN repositories implement, and fixes their
 * package type to CRAN.
 */
package com.jalrenor.ph.cran.repository;

import com.jalrenor.ph.repository.PackageRepository;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.talleto.common.repo.PackageType;

public interface CranRepository extends PackageRepository {
    Response deploySource(String repoKey, InputStream inputStream);

    Response deployBinary(String repoKey, String distribution, String rVersion, InputStream inputStream);

    Response moveArchives(String repoKey);

    default PackageType getPackageType() {
        return PackageType.CRAN;
    }
}
