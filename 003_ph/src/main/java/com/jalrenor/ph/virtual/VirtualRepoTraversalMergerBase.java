package com.jalrenor.ph.virtual;

import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;
import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;
import org.jfrog.common.ExceptionLogUtils;

/**
 * Provide a base for merging metadata resources during the virtual resolution in conjunction with the provided
 * {@link PackageVirtualRepoMetadataMergerTraversable}
 */
@Slf4j
public abstract class VirtualRepoTraversalMergerBase extends VirtualRepoTraversal<PackageVirtualRepoMetadataMergerTraversable<?>> {
    protected final MeterRegistry meterRegistry;
    protected static final String VIRTUAL_REPO_MERGE_FAIL_ON_TIMEOUT = "virtual.repo.metadata.merge.fail.on.timeout";

    @SuppressWarnings("SameParameterValue")
    protected VirtualRepoTraversalMergerBase(PackageRepoService repoService, PackageArtifactService downloadService, PackageUploadService uploadService, ConfProps confProps, ReposItemsThreadLocalCache reposItemsThreadLocalCache,
            MeterRegistry meterRegistry) {
        super(repoService, downloadService, uploadService, confProps, reposItemsThreadLocalCache);
        this.meterRegistry = meterRegistry;
    }

    @Override
    public BaseResource resolve(PackageRequestContext context, PackageVirtualRepoMetadataMergerTraversable<?> controller) {
        try {
            controller.assertValidContext(context);
        } catch (PackageException e) {
            log.debug("Failed to validate the context, returning un-found resource", e);
            return new PackageUnfoundedResource(context.getRepoKey(), context.getPath(), 404, e.getInternalReason());
        }

        long startTime = System.currentTimeMillis();
        BaseResource result = innerResolve(context, controller);

        if (result == null) {
            log.warn("innerResolve returned null for {}/{}, returning un-found resource", context.getRepoKey(), context.getPath());
            result = newUnfoundResource(context);
        }
        long durationTime = System.currentTimeMillis() - startTime;
        reportToMetricIfNeeded(result, durationTime, repoService.getPackageType(context.getRepoKey()));

        return result;
    }

    /**
     * Delegates to the merger-specific resolution when the context is a {@link VirtualRepoMergerRequestContext}
     * @param context The virtual repository context.
     * @param controller The {@link PackageVirtualRepoMetadataMergerTraversable} controller to handle virtual repository traversal.
     * @param repositories The repositories to be traversed.
     * @return The resolved resource, or an un-found resource if the context is not a merger context.
     * @throws PackageVirtualTraversalException Exception indicating failure in virtual repository traversal.
     */
    @Override
    protected final BaseResource resolveFromRepositories(PackageRequestContext context, PackageVirtualRepoMetadataMergerTraversable<?> controller, List<? extends PackageRepo> repositories) throws PackageVirtualTraversalException {
        if (context instanceof VirtualRepoMergerRequestContext) {
            return resolveFromRepositories((VirtualRepoMergerRequestContext) context, controller,repositories);
        } else {
            log.warn("Failed to cast the context to VirtualRepoMergerRequestContext, returning un-found resource");
            return newUnfoundResource(context);
        }
    }

    protected abstract BaseResource resolveFromRepositories(VirtualRepoMergerRequestContext virtualRepoMergerContext, PackageVirtualRepoMetadataMergerTraversable<?> controller, List<? extends PackageRepo> repositories) throws PackageVirtualTraversalException;

    private BaseResource innerResolve(PackageRequestContext context, PackageVirtualRepoMetadataMergerTraversable<?> controller) {
        String repoKey = context.getRepoKey();
        String cachePath = controller.getCachePath(context);
        try {
            // will return the virtual cache resource if exists
            BaseResource cachedResource = getInfoFromCache(repoKey, cachePath);
            if (isAvailable(cachedResource)) {
                log.debug("Found a resource in the virtual cache with the key {}, skipping the merge process.", cachedResource.getRepoKey());
                return cachedResource; // if the cached resource is not expired and not blocked we can return it right away
            }

            PackageRequestContext translatedRepositoryContext = controller.translateRepositoryContext(context);

            BaseResource searchableResource = super.resolve(
                    new VirtualRepoMergerRequestContext(translatedRepositoryContext, cachePath),
                    controller);

            cleanCacheIfNecessary(cachedResource, searchableResource);

            log.debug("Returning resource as found in the aggregated repositories");

            return searchableResource;
        } catch (PackageVirtualTraversalException e) {
            ExceptionLogUtils.debugOrWarn(log, String.format("Failed to retrieve resource info from the local storage: %s/%s", repoKey, cachePath), e);
            return newUnfoundResource(context);
        }
    }

    protected BaseResource getFromCacheOrCalculate(VirtualRepoMergerRequestContext mergerRequestContext, PackageVirtualRepoMetadataMergerTraversable<?> controller, List<? extends PackageRepo> repositories) throws PackageVirtualTraversalException {

        String fullCachePath = getFullCachePath(mergerRequestContext);
        // will return the virtual cache resource if exists
        BaseResource cachedResource = getInfoFromCache(mergerRequestContext.getRepoKey(), mergerRequestContext.getCachePath());
        if (isAvailable(cachedResource)) {
            log.debug("Found a resource in the virtual cache '{}', skipping the merge process.", fullCachePath);
            return cachedResource; // if the cached resource is not expired and not blocked we can return it right away
        }
        log.debug("Searching, merging and caching new metadata for '{}'", fullCachePath);

        return executeWithCachingOrDirectly(mergerRequestContext.getRepoKey(), controller, () ->
                searchInRepositories(getContextForMerge(mergerRequestContext), mergerRequestContext.getCachePath(), controller, repositories)
        );
    }

    protected BaseResource getFromCacheOrFail(VirtualRepoMergerRequestContext mergerRequestContext,  PackageVirtualRepoMetadataMergerTraversable<?> controller, List<? extends PackageRepo> repositories, int timeoutInSec) throws PackageVirtualTraversalException {
        String lockKey = getFullCachePath(mergerRequestContext);
        BaseResource baseResource = getInfoFromCache(mergerRequestContext.getRepoKey(), mergerRequestContext.getCachePath());
        if (isAvailable(baseResource)) { // double check if the cache is populated after the lock
            log.debug("Returning resource from the virtual cache with the key {}.", lockKey);
            return baseResource; // if the cached resource is not expired and not blocked we can return it right away
        } else {
            // We assume that the thread that locked, has been died for some reason
            // Let's let to know the caller that the metadata is being generated and should try again later
            log.warn("Failed to wait for the merged resource with the key {} during the last {} seconds.", lockKey, timeoutInSec);
            if (Boolean.TRUE.equals(confProps.getBooleanValue(VIRTUAL_REPO_MERGE_FAIL_ON_TIMEOUT, true))) {
                return new PackageUnfoundedResource(mergerRequestContext.getRepoKey(), mergerRequestContext.getPath(), 423, mergerRequestContext.getRepoKey() + "/" + mergerRequestContext.getPath() + " is being generated, please try again later.");
            } else {
                log.debug("Searching, merging and caching new metadata file with key {}", lockKey);
                return executeWithCachingOrDirectly(mergerRequestContext.getRepoKey(), controller, () ->
                        searchInRepositories(getContextForMerge(mergerRequestContext), mergerRequestContext.getCachePath(), controller, repositories)
                );
            }
        }
    }

    @Override
    protected boolean shouldFilterDuplicationOfCacheRepos(PackageVirtualRepoMetadataMergerTraversable<?> controller, PackageRequestContext context) {
        /* We set it to true because we would like to avoid searching in 2 different cache repos with different metadata names
           for example: metadata for `maven-metadata.xml` may be found in both `example-cache` and `example-cache-2` repos
           so that we would merge the same data twice
         */
        return true;
    }

    private void cleanCacheIfNecessary(BaseResource cachedResource, BaseResource searchableResource) {
        // we want to remove from the cache if the merged resource is no longer exists,
        // but it was previously existed in the cache
        if (searchableResource != null && !searchableResource.isFound() && isFoundButNotAvailable(cachedResource)) {
            log.debug("Resource was not found but is still cached - removing from the cache");
            repoService.undeployArtifact(cachedResource.getRepoKey(), cachedResource.getPath());
        }
    }

    private boolean isFoundButNotAvailable(BaseResource cachedResource) {
        return cachedResource != null && (cachedResource.isExpired() || cachedResource.isBlocked());
    }

    protected boolean isAvailable(BaseResource cachedResource) {
        return cachedResource != null && cachedResource.isFound() && !cachedResource.isExpired() && !cachedResource.isBlocked();
    }

    private boolean isAvailableOrExpired(BaseResource resource) {
        return resource != null && (resource.isFound() || resource.isExpired()) && !resource.isBlocked();
    }

    protected BaseResource getInfoFromCache(String repoKey, String cachePath) throws PackageVirtualTraversalException {
        try {
            log.debug("Trying to retrieve resource info from the local storage: {}/{}", repoKey, cachePath);
            return downloadService.getResourceFromVirtualCache(repoKey, cachePath);
        } catch (PackageException e) {
            throw new PackageVirtualTraversalException(e);
        }
    }

    /**
     * Our merge exclusion cache key should consist of the requested repo cache folder and the requested resource path
     */
    @Nonnull
    protected static String getFullCachePath(VirtualRepoMergerRequestContext mergerRequestContext) {
        return mergerRequestContext.getRepoKey() + "/" + mergerRequestContext.getCachePath();
    }

    /**
     * We need this method because {@link VirtualRepoMergerRequestContext} not always can serve as proper context for merge
     * @return returns inner context for merge, or the given context itself if there is no inner context for merge
     */
    @Nonnull
    protected static PackageRequestContext getContextForMerge(VirtualRepoMergerRequestContext mergerRequestContext) {
        PackageRequestContext safeContext = mergerRequestContext.getContextForMerge();
        return safeContext != null ? safeContext
                : mergerRequestContext;
    }

    private <T extends PackageMetadataRow> BaseResource searchInRepositories(PackageRequestContext requestContext, String cachePath,
            PackageVirtualRepoMetadataMergerTraversable<T> controller, List<? extends PackageRepo> repositories) {
        Map<String, PackageMetadataVersionsSet<T>> mergedEntries = Maps.newHashMap();
        String path = requestContext.getPath();
        String virtualRepoKey = requestContext.getRepoKey();
        try {
            for (PackageRepo repo : repositories) {
                mergeFromSingleRepo(requestContext, controller, mergedEntries, repo);
            }
            log.debug("Finished extracting entries from all sub repos of virtual repo: {}, path: {}.", virtualRepoKey, path);
            return uploadMergedMetadataToVirtualCache(controller, mergedEntries, requestContext, cachePath, virtualRepoKey);
        } catch (PackageException e) {
            log.debug("Failed to persist artifact from virtual repo:{}, path:{}, reason:{}, error:{}", virtualRepoKey, cachePath, e.getPublicReason(),
                    e.getInternalReason());
            return new PackageUnfoundedResource(virtualRepoKey, path, e.getStatus(), e.getPublicReason());
        }
    }

    private <T extends PackageMetadataRow> void mergeFromSingleRepo(PackageRequestContext requestContext,
            PackageVirtualRepoMetadataMergerTraversable<T> controller, Map<String, PackageMetadataVersionsSet<T>> mergedEntries, PackageRepo repo) throws PackageException {
        String path = requestContext.getPath();
        log.debug("Searching for the resource within repo:{}, path:{}", repo.getKey(), path);
        BaseResource res = controller.getResourceFromRepo(requestContext, repo);
        if (isAvailableOrExpired(res)) {
            log.debug("Resource was found in repo:{}, path:{}", repo.getKey(), path);
            extractEntriesFromRepo(requestContext, controller, mergedEntries, repo, res);
        } else {
            logUnAuthorizedOrForbiddenIfNeeded(path, repo, res);
        }
    }

    private <T extends PackageMetadataRow> BaseResource uploadMergedMetadataToVirtualCache(PackageVirtualRepoMetadataMergerTraversable<T> controller, Map<String, PackageMetadataVersionsSet<T>> mergedEntries,
            PackageRequestContext originalContext, String cachePath, String virtualRepoKey) throws PackageException {
        try (InputStream inputStream = controller.toInputStream(mergedEntries, originalContext)) {
            log.debug("Saving merged metadata in '{}/{}'.", virtualRepoKey, cachePath);
            return uploadService.uploadToVirtualOrRemoteCache(virtualRepoKey, cachePath, inputStream);
        } catch (IOException e) {
            String msg = String.format("Failed to save merged metadata to '%s/%s'", virtualRepoKey, cachePath);
            ExceptionLogUtils.debugOrError(log, msg, e);
            throw new PackageInternalServerError(msg);
        }
    }

    private <T extends PackageMetadataRow> void extractEntriesFromRepo(PackageRequestContext requestContext,
            PackageVirtualRepoMetadataMergerTraversable<T> controller, Map<String, PackageMetadataVersionsSet<T>> mergedEntries, PackageRepo repo, BaseResource res)
            throws PackageException {
        String path = requestContext.getPath();
        String virtualRepoKey = requestContext.getRepoKey();

        try (InputStream inputStream = downloadService.getStreamFromResource(res)) {
            Map<String, LinkedHashSet<T>> extract = controller.extract(inputStream, virtualRepoKey, path, repo);
            log.debug("Finished extracting entries from repo: {}, path: {}.", repo.getKey(), path);
            for (Map.Entry<String, LinkedHashSet<T>> entry : extract.entrySet()) {
                String key = entry.getKey();
                if (mergedEntries.containsKey(key) &&
                        !repo.isPriorityResolution() && mergedEntries.get(key).isPriorities()) {
                    // for priority resolution of priority ones we should only take the first matched version(s) of the
                    // requested path
                    continue;
                }
                mergedEntries.computeIfAbsent(key, mergeKey -> new PackageMetadataVersionsSet<>(repo.isPriorityResolution()));

                Set<T> metadata = mergedEntries.get(key).getVersions();
                metadata.addAll(entry.getValue());
            }
        } catch (IOException e) {
            String msg = String.format("Failed to extract metadata entries from '%s/%s' during metadata calculation for virtual repo '%s'",
                    repo.getKey(), path, virtualRepoKey);
            ExceptionLogUtils.debugOrError(log, msg, e);
        }
        // we don't break here because we want to have a union of all required metadata
    }

    private void logUnAuthorizedOrForbiddenIfNeeded(String path, PackageRepo repo, BaseResource res) {
        PackageUnfoundedResource unAuthorizedOrForbiddenError = checkIfUnAuthorizedOrForbidden(res);
        if (unAuthorizedOrForbiddenError != null) {
            log.debug("Got {} status code by response from repo:{}, path:{}", unAuthorizedOrForbiddenError.getStatusCode(), repo.getKey(), path);
        }
    }

    private void reportToMetricIfNeeded(@Nullable BaseResource resource, long durationInMils, @Nullable PackageType packageType) {
        if (packageType == null || resource == null) {
            return;
        }
        Timer.builder("virtual.traversal.merger")
                .tag("packageType", packageType.name().toLowerCase())
                .tag("found", resource.isFound() ? "y" : "n")
                .register(meterRegistry)
                .record(durationInMils, TimeUnit.MILLISECONDS);
    }

    @Getter
    @EqualsAndHashCode(callSuper = true)
    protected static class VirtualRepoMergerRequestContext extends PackageDownloadContext {
        private final String cachePath;
        /**
         * We know that {@link PackageRequestContext} has 2 implementations {@link PackageDownloadContext} and {@link PackageUploadContext}
         * so we want to avoid the situation when we receive here a {@link PackageUploadContext} as a context for merge
         */
        @Nullable
        private final PackageRequestContext contextForMerge;

        public VirtualRepoMergerRequestContext(PackageRequestContext packageRequestContext, String cachePath) {
            super(packageRequestContext);
            this.cachePath = cachePath;
            this.contextForMerge = packageRequestContext instanceof PackageDownloadContext ? packageRequestContext : null;
        }
    }
}
