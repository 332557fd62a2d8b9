/*
 * Adapts the NuGet package cache to the package handler's cache interface: every method forwards
 * its arguments unchanged to the PackageNugetCache given at construction and returns that cache's
 * result, so the adapter keeps no state of its own.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.service.PackageNugetCache;

import java.util.List;

public class PackageHandlerNugetCacheImpl implements PackageHandlerNugetCache {

    /**
     * Set once by the constructor and used by every method, so a null cache passed in surfaces
     * only when a method is first called.
     */
    PackageNugetCache nugetCache;

    public PackageHandlerNugetCacheImpl(PackageNugetCache nugetCache) {
        this.nugetCache = nugetCache;
    }

    @Override
    public void removeNuPkgFromCache(PackageArtifact affectedItem) {
        nugetCache.removeNuPkgFromCache(affectedItem);
    }

    @Override
    public void addNuPkgToRepoCache(PackageArtifact artifact, boolean async) {
        nugetCache.addNuPkgToRepoCache(artifact, async);
    }

    @Override
    public List<PackageArtifact> getV3NuPkgFromCache(String repoKey, String query, boolean isSemVer2Endpoint) {
        // The v3 lookup maps onto the cache's general searchNuPkg, while the v2 lookup below uses
        // searchV2NuPkg with its own pre-release and SemVer2 filtering flags.
        return nugetCache.searchNuPkg(repoKey, query, isSemVer2Endpoint);
    }

    @Override
    public List<PackageArtifact> getV2NuPkgFromCache(String repoKey, String searchTerm, boolean includePreRelease, boolean shouldRemoveSemVer2Results) {
        return nugetCache.searchV2NuPkg(repoKey, searchTerm, includePreRelease, shouldRemoveSemVer2Results);
    }

    @Override
    public void recalculateCache(String repoKey, boolean force) {
        nugetCache.recalculateCache(repoKey, force);
    }
}
