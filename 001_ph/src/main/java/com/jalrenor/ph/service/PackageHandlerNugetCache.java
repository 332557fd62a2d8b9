package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.List;

public interface PackageHandlerNugetCache {
    /**
     * Remove NuPkg from the cache
     */
    void removeNuPkgFromCache(PackageArtifact pkg);

    /**
     * Adds a package to the search cache of its repository.
     *
     * @param packages the package to add
     * @param pruneExisting whether the existing cache of this repo is pruned
     */
    void addNuPkgToRepoCache(PackageArtifact packages, boolean pruneExisting);

    List<PackageArtifact> getV3NuPkgFromCache(String id, String version, boolean semVerLevel);

    List<PackageArtifact> getV2NuPkgFromCache(String id, String version, boolean semVerLevel, boolean excludeVersions);

    /**
     * Recalculate a specific Nuget repo cache and optionally purge unneeded packages.
     */
    void recalculateCache(String nugetApi, boolean purgeUnused);
}
