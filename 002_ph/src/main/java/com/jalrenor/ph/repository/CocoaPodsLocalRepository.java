/*
 * Gives local repositories the CocoaPods contract, but every operation answers with
 * PackageNotFoundException, so no client version, index or pod metadata is ever served from a
 * local repository.
 */
package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.model.CocoaPodsCdnRepositoryIndex;
import com.jalrenor.ph.model.CocoaPodsClientVersion;
import com.jalrenor.ph.model.PodMetadata;

import javax.servlet.http.HttpServletRequest;

/**
 * Behavior repository for local Cocoapods repositories
 */
public class CocoaPodsLocalRepository implements CocoaPodsRepository, PackageLocalRepository {


    @Override
    public CocoaPodsClientVersion getCocoaPodsClientVersion(String repoKey) throws PackageException {
        // repoKey is never read, so any key, null included, gives the same not-found result.
        throw new PackageNotFoundException();
    }

    @Override
    public CocoaPodsCdnRepositoryIndex getCocoaPodsRepositoryIndex(String repoKey,
                                                                   String firstHash,
                                                                   String secondHash,
                                                                   String thirdHash) throws PackageException {
        // The hash arguments are ignored; the call fails before any of them is examined.
        throw new PackageNotFoundException();
    }

    @Override
    public PodMetadata getCocoaPodsPackageMetadata(String repoKey, String firstHash, String secondHash, String thirdHash,
                                                   String packageName, String packageVersion, HttpServletRequest request) throws PackageException {
        // No argument is checked or read, the servlet request included, so callers must handle the
        // not-found exception for every input.
        throw new PackageNotFoundException();
    }
}
