/*
 * Gives virtual repositories the CocoaPods contract, but, like the local form, refuses every call
 * with PackageNotFoundException. It is typed with PackageMetadataRow for the virtual-repository
 * interface, yet none of these methods touches any row.
 */
package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.model.CocoaPodsCdnRepositoryIndex;
import com.jalrenor.ph.model.CocoaPodsClientVersion;
import com.jalrenor.ph.model.PodMetadata;

import javax.servlet.http.HttpServletRequest;

/**
 * Behavior repository for virtual Cocoapods repositories
 */
public class CocoaPodsVirtualRepository implements CocoaPodsRepository, PackageVirtualRepository<PackageMetadataRow> {

    @Override
    public CocoaPodsClientVersion getCocoaPodsClientVersion(String repositoryKey) throws PackageException {
        // The repository key is not looked at, so any key gives the not-found result.
        throw new PackageNotFoundException();
    }

    @Override
    public CocoaPodsCdnRepositoryIndex getCocoaPodsRepositoryIndex(String repoKey,
                                                                   String firstHash,
                                                                   String secondHash,
                                                                   String thirdHash) throws PackageException {
        // No index is built and the hash arguments are ignored.
        throw new PackageNotFoundException();
    }

    @Override
    public PodMetadata getCocoaPodsPackageMetadata(String repositoryKey, String firstHash, String secondHash, String thirdHash,
                                                   String packageName, String packageVersion, HttpServletRequest request) throws PackageException {
        // Metadata lookup fails the same way whatever the pod name, version or request, so callers
        // must expect this exception.
        throw new PackageNotFoundException();
    }
}
