/*
 * Contract for the three kinds of pub repository. Each Response method backs one endpoint of
 * PubResource and takes the repository key plus, where needed, the servlet request.
 * getPackageMetadata alone returns a model and signals failure with PackageException instead of a
 * response.
 */
package com.jalrenor.ph.pub.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.pub.model.PubPackageMetadata;
import com.jalrenor.ph.repository.PackageRepository;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.common.repo.PackageType;

public interface PubRepository extends PackageRepository {
    Response inspectVersion(String packageName, String version, String repoKey, HttpServletRequest httpRequest);
    Response listAllVersions(String repoKey, String packageName, HttpServletRequest httpRequest);
    Response download(String packageName, String version, String repoKey, HttpServletRequest httpRequest);
    Response deploy(String repoKey, HttpServletRequest httpRequest);
    Response getUrlDeployment(String repoKey);
    Response finalizeDeployment(String repoKey);

    /**
     * The package's versions held by (or reached through) this repository, archive URLs not yet rewritten.
     */
    PubPackageMetadata getPackageMetadata(String repoKey, String packageName) throws PackageException;

    /**
     * The type is fixed to PUB, so implementations need not supply it.
     */
    default PackageType getPackageType() {
        return PackageType.PUB;
    }
}
