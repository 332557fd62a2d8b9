/*
 * Contract the local, remote and virtual CocoaPods repositories implement: fetch the client
 * version, the version index for a three-part hash path, and one pod version's metadata. Each
 * operation can fail with PackageException.
 */
package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.CocoaPodsCdnRepositoryIndex;
import com.jalrenor.ph.model.CocoaPodsClientVersion;
import com.jalrenor.ph.model.PodMetadata;

import javax.servlet.http.HttpServletRequest;

import org.talleto.common.repo.PackageType;

public interface CocoaPodsRepository extends PackageRepository {

    /**
     * The default reports COCOAPODS, so implementations need not override it.
     */
    default PackageType getPackageType() {
        return PackageType.COCOAPODS;
    }

    CocoaPodsClientVersion getCocoaPodsClientVersion(String repositoryKey) throws PackageException;

    /**
     * The three hash arguments select one index shard; the result maps pod names to their version
     * sets.
     */
    CocoaPodsCdnRepositoryIndex getCocoaPodsRepositoryIndex(String repoKey,
                                                               String firstHash,
                                                               String secondHash,
                                                               String thirdHash) throws PackageException ;

    PodMetadata getCocoaPodsPackageMetadata(String repositoryKey, String firstHash, String secondHash, String thirdHash,
                                            String packageName, String packageVersion, HttpServletRequest request) throws PackageException;

}
