/*
 * Lets the package handlers keep the host's NuGet cache in step with a repository: they can add or
 * remove one package, search the packages held for a repository, or recalculate a whole
 * repository's cache.
 */
package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.List;

/**
 * The host's cache of NuGet packages. Implemented by the host.
 */
public interface PackageNugetCache {

    void removeNuPkgFromCache(PackageArtifact artifact);

    void addNuPkgToRepoCache(PackageArtifact artifact, boolean async);

    List<PackageArtifact> searchNuPkg(String repoKey, String query, boolean isSemVer2Endpoint);

    List<PackageArtifact> searchV2NuPkg(String repoKey, String searchTerm, boolean includePreRelease, boolean removeSemVer2);

    void recalculateCache(String repoKey, boolean force);
}
