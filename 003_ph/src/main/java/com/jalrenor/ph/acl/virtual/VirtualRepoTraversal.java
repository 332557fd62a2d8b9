package com.jalrenor.ph.acl.virtual;

import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualController;
import com.jalrenor.ph.virtual.PackageVirtualResolverControllerTraversable;
import com.jalrenor.ph.virtual.VirtualRepoTraversalResolver;
import com.jalrenor.ph.virtual.VirtualResolverState;

import java.util.function.BiFunction;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;

/**
 * Resolves a request in a virtual repository by visiting its members with {@link VirtualRepoTraversalResolver}:
 * the controller's resolver state says how many hits are collected, and its override resource, when found, is the
 * answer after the visit; otherwise the first hit, or an unfound resource (401/403 when a member refused).
 * This traversal only resolves, it never merges metadata, so the merge guard it is given is not needed.
 */
public class VirtualRepoTraversal {

    private final VirtualRepoTraversalResolver resolver;

    public VirtualRepoTraversal(PackageRepoService repoService, PackageArtifactService downloadService,
                                PackageUploadService uploadService, ConflictsGuard<String> mergeGuard,
                                ConfProps confProps, ReposItemsThreadLocalCache reposItemsThreadLocalCache) {
        resolver = new VirtualRepoTraversalResolver(repoService, downloadService, uploadService, confProps,
                reposItemsThreadLocalCache);
    }

    /**
     * @param resourceFromRepo the resource of one member repository for the request
     */
    public BaseResource resolve(PackageRequestContext context, PackageVirtualController<?> controller,
                                BiFunction<PackageRequestContext, PackageRepo, BaseResource> resourceFromRepo) {
        return resolver.resolve(context, new PackageVirtualResolverControllerTraversable() {
            @Override
            public VirtualResolverState getResolverState() {
                return controller.getResolverState();
            }

            @Override
            public BaseResource getMergedResult(String virtualRepoKey, PackageRequestContext requestContext) {
                return controller.overrideResource(virtualRepoKey, requestContext);
            }

            @Override
            public BaseResource getResourceFromRepo(PackageRequestContext requestContext, PackageRepo realRepo) {
                return resourceFromRepo.apply(requestContext, realRepo);
            }
        });
    }
}
