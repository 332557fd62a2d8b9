/*
 * Declares the artifact queries package handlers run against repositories. Queries can match by
 * extension, by children of a folder (plain, with directories, paged, or by name), by exact name
 * or exact path and name, by property keys and values, by glob pattern, by sha2 checksum, or by a
 * JSON query. Most results are Streams of PackageArtifact. Single lookups return Optional, and the
 * glob search returns a non-null list of strings. Stream results are not closed by these
 * signatures, so callers should consume or close them.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.FilteringProperty;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageSearchContext;
import com.jalrenor.ph.acl.service.PackageNugetSearch;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;

public interface PackageHandlerSearchService {

    /**
     * Capability check only: it takes no arguments and runs no search.
     */
    boolean supportsLowerPropKeyIndexSeek();

    /**
     * Extensions are varargs, so a call may pass any number of them, including none.
     */
    Stream<PackageArtifact> findArtifactsByExtension(String repoKey, String path, String... extensions);

    /**
     * Two-argument form of the children search. The three-argument overload adds whether
     * directories are included.
     */
    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String basePath);

    /**
     * Same folder search with an explicit switch for including directory entries alongside files.
     */
    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String basePath, boolean includeDirectories);

    /**
     * Searches for the children of the directory at the path in the repo by providing offsets and quantity of results to limit
     * @param repoKey The repository to perform the query on
     * @param basePath The base of the repository
     * @param offset The starting point into the result set to fetch the results from
     * @param limit The number of rows to fetch
     * @param cursor Only artifacts last updated before it; 0 or less for none
     * @return The artifacts found on the path, from offset to limit of results
     */
    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String basePath, int offset, int limit, long cursor);

    default Stream<PackageArtifact> findArtifactsChildren(String repoKey, String basePath, int offset, int limit) {
        return findArtifactsChildren(repoKey, basePath, offset, limit, 0L);
    }

    /**
     * Narrows the children of basePath to entries with the given name. The five-argument overload
     * adds offset and limit paging.
     */
    Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String basePath, String name);

    /**
     * Paged form of the named-children search. With offset 40 and limit 20, this requests matches
     * 41 through 60 of the result set, so each later page raises the offset by the limit.
     */
    Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String basePath, String fileName, int offset, int limit);

    /**
     * Takes no path, so the exact-name search is not narrowed to a folder within the repository.
     */
    Stream<PackageArtifact> findArtifactsByExactName(String repoKey, String fileName);

    /**
     * Finds an artifact by given repoKey and path with a case sensitive file name match
     */
    Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String fileName);

    /**
     * Finds an artifact by given repoKey and path with a file name optionally case insensitive
     */
    Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String fileName, boolean caseInsensitiveName);

    /**
     * Retrieves items under the provided path that have any of the provided property keys
     * @param repoKey The repository to search
     * @param basePath The base path of the search
     * @param propKeys The property keys to look for
     * @return A stream of package artifacts whose properties contain one of the keys
     */
    Stream<PackageArtifact> findArtifactsByPropKeys(String repoKey, String basePath, String... propKeys);

    /**
     * Retrieves artifacts with their properties by a property key
     * @param repoKey The repository to search
     * @param basePath The base path of the search
     * @param propKey The property key to look for
     * @return A stream of package artifacts whose properties contain the key
     */
    Stream<PackageArtifact> findArtifactsWithPropsByPropKey(String repoKey, String basePath, String propKey) throws PackageException;

    /**
     * Retrieves the artifacts that match the given properties.
     * @param repoKey The repository to search in.
     * @param basePath The base path to search from.
     * @param primaryKeyVal The primary property key and value
     * @param properties A list of property key and value pairs
     * @param withWildCard Whether wildcards are used in the search
     * @return A stream of package artifacts that match the properties
     */
    Stream<PackageArtifact> findArtifactsWithProps(
            String repoKey, String basePath, FilteringProperty primaryKeyVal, List<FilteringProperty> properties, boolean withWildCard
    ) throws PackageException;

    /**
     * Searches for artifacts matching property key and value pairs
     * @param context The search context that contains the repo and base path, as well as search options
     * @param propKV A map of property key and value pairs
     * @return A stream of package artifacts that match the properties
     */
    Stream<PackageArtifact> findArtifactsByPropKeyAndVal(PackageSearchContext context, Map<String, String> propKV);

    /**
     * Searches for the presence of multiple items matching the same property
     * @param context The search  context to search with
     * @param propKMV A map of property key and multiple values pairs
     * @return A stream of package artifacts that match the properties
     */
    Stream<PackageArtifact> findArtifactsByPropKeyAndMultiVal(PackageSearchContext context, Multimap<String, String> propKMV);


    /**
     * Matches paths under basePath against a glob and returns strings rather than artifacts. The
     * list is annotated non-null, so no matches should come back as an empty list.
     */
    @NonNull
    List<String> findArtifactsByPattern(String repoKey, String basePath, String glob);

    /**
     * Looks up artifacts in one repository by their sha2 checksum value.
     */
    Stream<PackageArtifact> findArtifactsBySha2Checksum(String repoKey, String sha2);

    /**
     * Returns a separate NuGet search helper instead of running a query itself.
     */
    PackageNugetSearch getNugetSearcher();

    /**
     * Finds artifacts by a query.
     * @param jsonQuery The query in JSON format to send
     * @return The stream of artifacts found using this search
     */
    Stream<PackageArtifact> findArtifactsByQuery(String jsonQuery);

}
