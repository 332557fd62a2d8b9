/*
 * Contract for the Go module endpoints, implemented by both the local and remote repositories.
 * Implementations must supply the five pull and list operations and the publish operation. The
 * checksum database calls default to 404 and the remote-block check defaults to doing nothing.
 * Every implementation reports PackageType.GO unless it overrides that default.
 */
package com.jalrenor.ph.go.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.repository.PackageRepository;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.common.repo.PackageType;

public interface GoRepository extends PackageRepository {

    Response pullArchive(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException;

    Response pullModFile(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException;

    Response pullInfo(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException;

    Response pullLatestVersionInfo(String repoKey, String projectName, HttpServletRequest httpRequest)
            throws PackageException;

    String listModuleVersions(String repoKey, String projectName, HttpServletRequest httpRequest)
            throws PackageException;

    Response putOrUpdateArchive(String repoKey, String path, HttpServletRequest httpRequest);

    /**
     * Unless overridden, all three checksum database calls answer 404, as if the endpoint did not
     * exist for this repository.
     */
    default Response isGoSumDbSupported(String repoKey) throws PackageException {
        return Response.status(Response.Status.NOT_FOUND).build();
    } ;

    default Response lookupGoSumDb(String repoKey, String projectName, String version) throws PackageException {
        return Response.status(Response.Status.NOT_FOUND).build();
    } ;

    default Response goSumDbTile(String repoKey, String tile) throws PackageException {
        return Response.status(Response.Status.NOT_FOUND).build();
    } ;

    default PackageType getPackageType() {
        return PackageType.GO;
    }

    /**
     * Empty by default, so the request goes on; an implementation blocks a request by throwing
     * PackageException here.
     */
    default void assertRemoteRepoBlock(String repoKey) throws PackageException {
    }
}
