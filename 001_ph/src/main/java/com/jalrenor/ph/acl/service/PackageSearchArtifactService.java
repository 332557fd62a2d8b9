/*
 * Declares the host's storage queries that the package handlers use to find artifacts by path and
 * name, extension, property keys or values, checksum, path pattern or free query. Most return a
 * Stream of PackageArtifact. The exact path-and-name lookups return an Optional, and the pattern
 * search returns a List of paths. Overloads add paging, folder inclusion or a last-updated cut-off
 * to the same lookup.
 */
package com.jalrenor.ph.acl.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.FilteringProperty;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageSearchContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Searches of the host's storage. {@code offset}/{@code limit} page the result (-1: unlimited). Implemented by the host.
 */
public interface PackageSearchArtifactService {

    /** Whether property keys can be searched through a lower-cased index. */
    boolean supportsLowerPropKeyIndexSeek();

    Stream<PackageArtifact> findArtifactsByExtension(String repoKey, String path, String... extensions);

    /**
     * Paged children listing; the two overloads below keep the same offset and limit pair and add
     * either a folder switch or a last-updated cut-off.
     */
    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit, boolean includeFolders);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit, long lastUpdatedBefore);

    Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name);

    Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name, int offset, int limit);

    Stream<PackageArtifact> findArtifactsByExactName(String repoKey, String name);

    /**
     * Returns an Optional rather than a Stream because a single item is addressed by its exact
     * path and name; the overload below adds includeFolders.
     */
    Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name);

    Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name, boolean includeFolders);

    /**
     * The property keys are varargs, like the extensions above, so any number of keys can be
     * passed.
     */
    Stream<PackageArtifact> findArtifactsByPropKeys(String repoKey, String path, String... propKeys);

    /**
     * This method and findArtifactsWithProps below are the only searches here declared to throw
     * PackageException.
     */
    Stream<PackageArtifact> findArtifactsWithPropsByPropKey(String repoKey, String path, String propKey) throws PackageException;

    Stream<PackageArtifact> findArtifactsWithProps(String repoKey, String path, FilteringProperty packageName,
                                                   List<FilteringProperty> filterProperties, boolean includeStatistic) throws PackageException;

    /**
     * Takes a Map, so each property key carries one value; the Multimap overload below allows
     * several values per key.
     */
    Stream<PackageArtifact> findArtifactsByPropKeyAndVal(PackageSearchContext searchContext, Map<String, String> properties);

    Stream<PackageArtifact> findArtifactsByPropKeyAndMultiVal(PackageSearchContext searchContext, Multimap<String, String> properties);

    /** Paths of the files named {@code filename} whose path matches {@code pathPattern}. */
    List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern);

    Stream<PackageArtifact> findArtifactsBySha2Checksum(String repoKey, String sha2Checksum);

    /**
     * Takes neither a repository key nor a search context, only a query string.
     */
    Stream<PackageArtifact> findArtifactsByQuery(String query);

    /**
     * Hands out the PackageNugetSearch type, which declares no methods of its own.
     */
    PackageNugetSearch getNugetSearcher();
}
