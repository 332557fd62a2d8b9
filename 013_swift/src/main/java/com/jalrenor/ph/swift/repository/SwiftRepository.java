/*
 * Declares the Swift registry operations that the local, remote and virtual repositories each
 * implement, all returning a JAX-RS Response and declaring PackageException.
 */
package com.jalrenor.ph.swift.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.swift.model.SwiftInfo;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.common.repo.PackageType;

public interface SwiftRepository extends PackageRepository {
    /**
     * Fixed as SWIFT for every implementer, so none of the three repository classes needs to
     * override it.
     */
    default PackageType getPackageType() {
        return PackageType.SWIFT;
    }

    Response listPackageReleases(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException;
    Response fetchPackageReleaseInfo(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException;
    Response fetchPackageReleaseManifest(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException;
    Response fetchSourceArchive(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException;
    Response lookupPackageIdentifiers(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException;
    Response fetchExternalSwiftPackage(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException;
    /**
     * The only operation keyed by a raw repository key and path instead of a SwiftInfo;
     * publishPackage is the only one without a request.
     */
    Response fetchPackageInSubDirectory(String repoKey, String subDirectory, HttpServletRequest request) throws PackageException;
    Response publishPackage(SwiftInfo swiftInfo) throws PackageException;
}
