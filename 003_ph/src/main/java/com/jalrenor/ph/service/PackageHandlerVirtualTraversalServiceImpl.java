/*
 * Resolves package requests against a virtual repository by walking its member repositories and
 * running a caller-supplied function on each real repository in turn. The traversal hands each
 * member to executeOnRealRepo, which turns the function's result into a PackageVirtualResource or
 * turns its PackageException into a PackageUnfoundedResource. getResultFromVirtual then unwraps
 * whichever resource the traversal returns, either giving back the result or throwing.
 * getFirstFoundResponseFromVirtual builds on it for HTTP responses, treating any status outside
 * the success or redirect range as a failure of that member repository.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.VirtualRepoTraversal;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualController;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;

@Slf4j
public class PackageHandlerVirtualTraversalServiceImpl implements PackageHandlerVirtualTraversalService {
    private final VirtualRepoTraversal virtualRepoTraversal;
    private final InternalPackageHandlerService internalPackageHandlerService;
    private final PackageResponseController packageResponseController;

    public PackageHandlerVirtualTraversalServiceImpl(PackageRepoService repoService, PackageArtifactService downloadService,
                                                     PackageUploadService uploadService,
                                                     PackageHandlerConflictsGuardService conflictsGuardService,
                                                     ConfProps confProps, InternalPackageHandlerService internalPackageHandlerService,
                                                     ReposItemsThreadLocalCache reposItemsThreadLocalCache) {

        // One traversal is built per service instance and reused for all requests; its conflicts
        // guard is fetched under the fixed name "virtual-visitor-guard".
        virtualRepoTraversal = new VirtualRepoTraversal(repoService, downloadService, uploadService,
                conflictsGuardService.getConflictsGuard("virtual-visitor-guard"), confProps, reposItemsThreadLocalCache);
        this.internalPackageHandlerService = internalPackageHandlerService;
        this.packageResponseController = new PackageResponseController();
    }

    @Nullable
    @Override
    public <T extends PackageRepository, U> U getResultFromVirtual(PackageRequestContext packageRequestContext, PackageVirtualApiResolver packageVirtualApiResolver,
                                                                   PackageRepositoryResolutionFunc<T, U> packageRepositoryResolutionFunc) throws PackageException {

        // The lambda ignores the context except for its info string, which is copied onto
        // whichever resource executeOnRealRepo returns.
        BaseResource baseResource = virtualRepoTraversal.resolve(packageRequestContext, new PackageResolverWrapper(packageVirtualApiResolver),
                (context, packageRepo) -> executeOnRealRepo(context.getRequestContextInfo(), packageRepo, packageRepositoryResolutionFunc));

        // The cast is unchecked, and the result may itself be null, which is why the method is
        // marked @Nullable.
        if (baseResource instanceof PackageVirtualResource resource) {
            return (U) resource.getResult();
        }

        // An Unfounded resource, or any other resource, is treated as an error.
        if (baseResource instanceof PackageUnfoundedResource unfoundedResource) {
            // The status and reason come from the PackageException caught in executeOnRealRepo, so
            // a member failure with status 403 resurfaces here as a 403.
            throw new PackageException(unfoundedResource.getStatusCode(), unfoundedResource.getReason(), unfoundedResource.getReason());
        }
        // A null resource also ends up here, since instanceof is false for null.
        throw new PackageNotFoundException("Not found");
    }


    @Override
    public <T extends PackageRepository> Response getFirstFoundResponseFromVirtual(PackageRequestContext packageRequestContext, String virtualRepoKey,
                                                                                   PackageRepositoryResolutionFunc<T, Response> packageRepositoryResolutionFunc) throws PackageException {
        try {
            // Failing responses are turned into exceptions so that executeOnRealRepo records them
            // as unfounded resources instead of returning them as a successful result.
            PackageRepositoryResolutionFunc<T, Response> wrapFunc = (packageRepository, realRepoKey) -> {
                Response response = packageRepositoryResolutionFunc.resolve(packageRepository, realRepoKey);
                if (HttpUtils.isInSuccessOrRedirectResponseCodeRange(response.getStatus())) {
                    return response;
                }
                String msg;
                // A 404 whose entity is the String "missing" gives the message "missing"; a 500
                // with a non-String entity gives the reason phrase "Internal Server Error".
                if (response.getEntity() instanceof String) {
                    msg = response.getEntity().toString();
                } else {
                    msg = response.getStatusInfo().getReasonPhrase();
                }
                throw new PackageException(response.getStatus(), msg, msg);
            };
            // The shared controller is passed in place of a caller resolver, so this lookup never
            // caches merged metadata.
            Response res = getResultFromVirtual(packageRequestContext, packageResponseController, wrapFunc);
            if (res != null) {
                return res;
            }
        } catch (PackageException e) {
            // The exception is logged at debug level and rethrown unchanged, so callers still see
            // the original status.
            log.debug("", e);
            throw e;
        }
        // Reached only when the resolved result was null.
        throw new PackageException(404, "Not Found", "Not Found");
    }

    private <T extends PackageRepository, U> BaseResource executeOnRealRepo(String requestContextInfo, PackageRepo packageRepo,
                                                                            PackageRepositoryResolutionFunc<T, U> packageRepositoryResolutionFunc) {
        try {
            // Only PackageException is caught, so any other exception from the lookup or the
            // function escapes the traversal.
            T realRepo = internalPackageHandlerService.getRepository(packageRepo.getKey());
            U result = packageRepositoryResolutionFunc.resolve(realRepo, packageRepo);
            return new PackageVirtualResource(result, packageRepo.getKey(), requestContextInfo);
        } catch (PackageException e) {
            return new PackageUnfoundedResource(packageRepo.getKey(), requestContextInfo, e.getStatus(), e.getMessage());
        }
    }

    /**
     * Stateless controller shared by all calls of getFirstFoundResponseFromVirtual; it refuses
     * merged-metadata caching for every repository and path.
     */
    private static class PackageResponseController implements PackageVirtualController<PackageMetadataRow> {

        @Override
        public boolean shouldCacheMergedMetadata(String virtualRepoKey, String path) {
            return false;
        }
    }

    /**
     * Adapts a PackageVirtualApiResolver to the controller interface by forwarding only the
     * resource override and the resolver state; every other controller method keeps its interface
     * default.
     */
    private record PackageResolverWrapper(
            PackageVirtualApiResolver resolver) implements PackageVirtualController<PackageMetadataRow> {

        @Override
        public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
            return resolver.overrideResource(repoKey, requestContext);
        }

        @Override
        public VirtualResolverState getResolverState() {
            return resolver.getResolverState();
        }
    }
}
