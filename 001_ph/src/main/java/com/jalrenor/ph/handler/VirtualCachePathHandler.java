package com.jalrenor.ph.handler;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

/**
 * Derives a cache path for a virtual repository from the set of aggregated repositories the caller
 * may read, so callers with different read access get different cache keys.
 */
@Slf4j
public class VirtualCachePathHandler {

    /**
     * Used both when the sub-repository list cannot be read and when no sub-repository is
     * readable, so those two cases share the cache key "0".
     */
    private static final int DEFAULT_HASH = 0;

    /**
     * Receives the permission hash and the request context; its result is returned as the cache
     * path as-is.
     */
    private final BiFunction<String, PackageRequestContext, String> getCachePath;
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerSecurityService securityService;

    /**
     * @param getCachePath      - function receives hash of the permission-filtered aggregated repositories
     * @param repositoryService - composite repository service
     * @param securityService   - access control service implementation
     */
    public VirtualCachePathHandler(
            BiFunction<String, PackageRequestContext, String> getCachePath,
            PackageHandlerRepositoryService repositoryService,
            PackageHandlerSecurityService securityService) {

        this.getCachePath = getCachePath;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
    }

    /**
     * Form taking the caller's test for the paths that have a cached merged file; the caller
     * already limits cache path requests to those paths, so only the other arguments are kept.
     */
    public VirtualCachePathHandler(
            Predicate<String> isCachedPath,
            BiFunction<String, PackageRequestContext, String> getCachePath,
            PackageHandlerRepositoryService repositoryService,
            PackageHandlerSecurityService securityService) {
        this(getCachePath, repositoryService, securityService);
    }

    /**
     * Calculates cache path for the given virtual repository.
     * Cache path key is based on an hash of the aggregated repositories that the caller has read permissions for
     *
     * @param context - package request context
     * @return cache path as String
     */
    @Nonnull
    public String getCachePath(PackageRequestContext context) {
        String path = context.getPath();
        log.debug("Starting to calculate cache path for repo:{}", context.getRepoKey());

        String hash = getHashByPermissions(context.getRepoKey(), path);

        String cachePath = getCachePath.apply(hash, context);
        log.debug("Virtual cache path: {}/{} ", context.getRepoKey(), cachePath);
        return cachePath;
    }

    /**
     * Calculates hash string for all aggregated repositories that the current user
     * has READ permissions for at the given path
     *
     * @param repoKey - virtual repository key
     * @param path    for which permission check is performed
     * @return permissions hash
     */
    @Nonnull
    private String getHashByPermissions(String repoKey, String path) {

        List<? extends PackageRepo> repoList;
        try {
            // Any failure to list sub-repositories is logged and falls back to the default hash
            // rather than being thrown.
            repoList = repositoryService.getSubRepositories(repoKey, null);
        } catch (PackageException e) {
            log.error("Could not retrieve aggregated repositories list of '{}' with an error: {}",
                    repoKey, e.getPublicReason());
            log.debug("", e);
            return String.valueOf(DEFAULT_HASH);
        }

        Integer combinedHashes = repoList.stream()
                .map(PackageRepo::getKey)
                .sorted()
                .filter(key -> {
                    try {
                        return securityService.canRead(key, path);
                    } catch (PackageException e) {
                        log.debug("", e);
                        return false;
                    }
                })
                .map(String::hashCode)
                .reduce((first, second) -> Objects.hash(first, second))
                .orElse(DEFAULT_HASH);

        return String.valueOf(combinedHashes);
    }
}
