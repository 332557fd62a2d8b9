/*
 * Exposes artifact search to package handlers by forwarding every query to a
 * PackageSearchArtifactService and returning its streams, optionals and lists unchanged. The only
 * logic added here fills in defaults. The short findArtifactsChildren and
 * findArtifactsChildrenWithName overloads pass the UNLIMITED constant for both offset and limit.
 * The paged findArtifactsChildren chooses between two delegate overloads depending on whether a
 * positive last-updated bound was given. The class holds no state besides the delegate, so calls
 * are independent.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.FilteringProperty;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageSearchContext;
import com.jalrenor.ph.acl.service.PackageNugetSearch;
import com.jalrenor.ph.acl.service.PackageSearchArtifactService;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class PackageHandlerSearchServiceImpl implements PackageHandlerSearchService {
    
    /**
     * Passed as both offset and limit by the overloads that take no paging arguments; how the
     * delegate treats zero decides the actual paging.
     */
    private static final int UNLIMITED = 0;
    
    private final PackageSearchArtifactService packageSearchArtifactService;
    
    public PackageHandlerSearchServiceImpl(PackageSearchArtifactService packageSearchArtifactService) {
        this.packageSearchArtifactService = packageSearchArtifactService;
    }
    
    @Override
    public boolean supportsLowerPropKeyIndexSeek() {
        return packageSearchArtifactService.supportsLowerPropKeyIndexSeek();
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsByExtension(String repoKey, String path, String... extensions) {
        return packageSearchArtifactService.findArtifactsByExtension(repoKey, path, extensions);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path) {
        // Both paging arguments are UNLIMITED, that is offset 0 and limit 0.
        return packageSearchArtifactService.findArtifactsChildren(repoKey, path, UNLIMITED, UNLIMITED);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, boolean includeFolders) {
        // Same defaults, with includeFolders forwarded to the five-argument delegate overload.
        return packageSearchArtifactService.findArtifactsChildren(repoKey, path, UNLIMITED, UNLIMITED, includeFolders);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit, long lastUpdatedBefore) {
        // Only a positive bound acts as a filter: lastUpdatedBefore = 5 selects the five-argument
        // overload, while 0 or -1 falls through to the plain paged query and the bound is dropped
        // entirely.
        if (lastUpdatedBefore > 0) {
            return packageSearchArtifactService.findArtifactsChildren(repoKey, path, offset, limit, lastUpdatedBefore);
        } else {
            return packageSearchArtifactService.findArtifactsChildren(repoKey, path, offset, limit);
        }
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name) {
        // Name-filtered child search with both paging values set to UNLIMITED; the overload below
        // lets callers pass their own offset and limit.
        return packageSearchArtifactService.findArtifactsChildrenWithName(repoKey, path, name, UNLIMITED, UNLIMITED);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name, int offset, int limit) {
        return packageSearchArtifactService.findArtifactsChildrenWithName(repoKey, path, name, offset, limit);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsByExactName(String repoKey, String name) {
        return packageSearchArtifactService.findArtifactsByExactName(repoKey, name);
    }
    
    @Override
    public Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name) {
        return packageSearchArtifactService.findArtifactByExactPathAndName(repoKey, path, name);
    }
    
    @Override
    public Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name, boolean includeFolders) {
        // includeFolders is forwarded here; the three-argument overload above leaves the choice to
        // the delegate's own overload.
        return packageSearchArtifactService.findArtifactByExactPathAndName(repoKey, path, name, includeFolders);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsByPropKeys(String repoKey, String path, String... propKeys) {
        // propKeys is a varargs array passed through as is, so a call with no keys hands the
        // delegate an empty array.
        return packageSearchArtifactService.findArtifactsByPropKeys(repoKey, path, propKeys);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsWithPropsByPropKey(String repoKey, String path, String propKey) throws PackageException {
        return packageSearchArtifactService.findArtifactsWithPropsByPropKey(repoKey, path, propKey);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsWithProps(String repoKey, String path, FilteringProperty packageName, List<FilteringProperty> filterProperties, boolean includeStatistic) throws PackageException {
        return packageSearchArtifactService.findArtifactsWithProps(repoKey, path, packageName, filterProperties, includeStatistic);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsByPropKeyAndVal(PackageSearchContext packageSearchContext, Map<String, String> properties) {
        // Single-valued Map variant; the Multimap variant below allows several values per property
        // key.
        return packageSearchArtifactService.findArtifactsByPropKeyAndVal(packageSearchContext, properties);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsByPropKeyAndMultiVal(PackageSearchContext packageSearchContext, Multimap<String, String> properties) {
        return packageSearchArtifactService.findArtifactsByPropKeyAndMultiVal(packageSearchContext, properties);
    }
    
    @Override
    @NotNull
    public List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern) {
        // Returns matches as plain strings rather than a PackageArtifact stream.
        return packageSearchArtifactService.findArtifactsByPattern(repoKey, filename, pathPattern);
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsBySha2Checksum(String repoKey, String sha2Checksum) {
        return packageSearchArtifactService.findArtifactsBySha2Checksum(repoKey, sha2Checksum);
    }
    
    @Override
    public PackageNugetSearch getNugetSearcher() {
        // Hands out the delegate's Nuget searcher directly rather than wrapping it.
        return packageSearchArtifactService.getNugetSearcher();
    }
    
    @Override
    public Stream<PackageArtifact> findArtifactsByQuery(String query) {
        // The query string goes to the delegate without any parsing here.
        return packageSearchArtifactService.findArtifactsByQuery(query);
    }
}
