package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;
import org.talleto.threadlocal.cache.SupplierWithError;
import org.jfrog.common.ExceptionLogUtils;

/**
 * Base class for virtual repository traversal implementations.
 * Provides common infrastructure for resolving packages from aggregated sub-repositories.
 *
 * @param <T> the type of the traversable controller
 */
@Slf4j
public abstract class VirtualRepoTraversal<T extends PackageVirtualControllerTraversable> {

    private final ReposItemsThreadLocalCache reposItemsThreadLocalCache;
    protected final PackageRepoService repoService;
    protected final PackageArtifactService downloadService;
    protected final PackageUploadService uploadService;
    protected final ConfProps confProps;
    public static final String PACKAGE_HANDLER_THREAD_LOCAL_CACHE_ENABLED = "ph.thread.local.cache.enabled";

    protected VirtualRepoTraversal(final PackageRepoService repoService,
            final PackageArtifactService downloadService,
            final PackageUploadService uploadService,
            final ConfProps confProps,
            final ReposItemsThreadLocalCache reposItemsThreadLocalCache) {
        this.repoService = repoService;
        this.downloadService = downloadService;
        this.uploadService = uploadService;
        this.confProps = confProps;
        this.reposItemsThreadLocalCache = reposItemsThreadLocalCache;
    }

    /**
     * Template method for resolving packages from a virtual repository.
     * Subclasses implement {@link #resolveFromRepositories} to define their specific strategy.
     *
     * @param ctx the request context containing repo key and request info
     * @param packageVirtualOperation the controller to execute per repository
     * @return resource result, or an unfound resource if no repos are found or fetching them fails
     */
    public BaseResource resolve(PackageRequestContext ctx, T packageVirtualOperation) {
        log.debug("Searching for info in aggregated repositories");

        try {
            List<? extends PackageRepo> repos = repoService.getSubRepositories(ctx,
                    shouldFilterDuplicationOfCacheRepos(packageVirtualOperation, ctx));

            if (repos == null || repos.isEmpty()) {
                log.debug("Unable to find aggregated repositories to search within - returning un-found resource");
                return newUnfoundResource(ctx);
            }

            return resolveFromRepositories(ctx, packageVirtualOperation, repos);
        } catch (PackageException e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to traverse over the virtual repository " + ctx.getRepoKey(), e);
            return newUnfoundResource(ctx);
        }
    }

    /**
     * Subclasses implement their specific resolution logic here.
     * This is called after repositories are fetched.
     */
    protected abstract BaseResource resolveFromRepositories(
            PackageRequestContext ctx,
            T packageVirtualOperation,
            List<? extends PackageRepo> repos
    ) throws PackageVirtualTraversalException;

    /**
     * Executes a supplier with optional caching based on configuration.
     */
    protected BaseResource executeWithCachingOrDirectly(
            String virtualRepoKey,
            T traversable,
            SupplierWithError<BaseResource, PackageVirtualTraversalException> supplier
    ) throws PackageVirtualTraversalException {
        return shouldUseLocalCache(traversable)
                ? reposItemsThreadLocalCache.wrap(virtualRepoKey, supplier)
                : supplier.get();
    }

    /**
     * Tells whether duplicated cache repos should be filtered out of the sub-repositories.
     * @param traversable the traversable object
     * @param ctx the request context
     * @return true if we should filter out duplicates, false otherwise
     */
    protected abstract boolean shouldFilterDuplicationOfCacheRepos(
            T traversable,
            PackageRequestContext ctx);

    /* Returns the resource when it is a 401/403 error, otherwise null */
    @Nullable
    protected PackageUnfoundedResource checkIfUnAuthorizedOrForbidden(BaseResource artifactoryResponse) {
        if (artifactoryResponse instanceof PackageUnfoundedResource error &&
                (error.getStatusCode() == 403 || error.getStatusCode() == 401)
        ) {
            return error;
        }
        return null;

    }

    @Nonnull
    protected PackageUnfoundedResource newUnfoundResource(PackageRequestContext ctx) {
        return new PackageUnfoundedResource(ctx.getRepoKey(), ctx.getPath(), 404, "Not found");
    }

    private boolean shouldUseLocalCache(T traversable) {
        return confProps.getBooleanValue(PACKAGE_HANDLER_THREAD_LOCAL_CACHE_ENABLED, true) && traversable.shouldUseThreadLocalCache();
    }
}
