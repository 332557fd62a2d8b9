package com.jalrenor.ph.pub.repository;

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

    default PackageType getPackageType() {
        return PackageType.PUB;
    }
}
