/*
 * Resolves requests against virtual repositories by walking their member repositories with
 * traversal objects obtained from VirtualRepoTraversalProvider. getItemInfoFromVirtual chooses
 * between first-found traversal and metadata-merger traversal, depending on the repository's
 * controller and its strategy for the request. Both paths fetch each member's resource through
 * downloadFromRepo, which turns a download PackageException into a PackageUnfoundedResource
 * instead of throwing. getResultFromVirtual runs API resolution and unwraps the outcome or
 * converts it into an exception, and getFirstFoundResponseFromVirtual builds on it for JAX-RS
 * responses.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualResolutionAdapter;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageRepositoryResponseResolutionFunc;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.virtual.PackageApiResolverTraversable;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.virtual.PackageResponseFirstFoundResolverController;
import com.jalrenor.ph.virtual.PackageVirtualApiResolverController;
import com.jalrenor.ph.virtual.PackageVirtualRepoMetadataMergerController;
import com.jalrenor.ph.virtual.PackageVirtualRepoMetadataMergerTraversable;
import com.jalrenor.ph.virtual.PackageVirtualResolverControllerTraversable;
import com.jalrenor.ph.virtual.PackageVirtualResource;
import com.jalrenor.ph.virtual.VirtualRepoTraversalMergerBase;
import com.jalrenor.ph.virtual.VirtualRepoTraversalProvider;
import com.jalrenor.ph.virtual.VirtualRepoTraversalResolver;
import com.jalrenor.ph.virtual.VirtualResolutionStrategyType;
import com.jalrenor.ph.virtual.VirtualResolverState;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Optional;

import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;

@Slf4j
public class PackageHandlerVirtualServiceImpl implements PackageVirtualResolutionAdapter, PackageHandlerVirtualService {

    private final InternalPackageHandlerService internalPackageHandlerService;
    private final PackageArtifactService downloadService;
    private final VirtualRepoTraversalProvider virtualRepoTraversalProvider;
    /**
     * Created once in the constructor and reused for every first-found traversal; it is an inner
     * class, so its downloads go through this instance's downloadService.
     */
    private final PackageDownloadFirstFoundResolverTraversable packageDownloadFirstFoundResolver;

    public PackageHandlerVirtualServiceImpl(InternalPackageHandlerService internalPackageHandlerService, PackageArtifactService downloadService, VirtualRepoTraversalProvider virtualRepoTraversalProvider){
        this.internalPackageHandlerService = internalPackageHandlerService;
        this.downloadService = downloadService;
        this.virtualRepoTraversalProvider = virtualRepoTraversalProvider;

        this.packageDownloadFirstFoundResolver = new PackageDownloadFirstFoundResolverTraversable();
    }

    /**
     * Virtual resolution is offered only for keys that InternalPackageHandlerService reports as
     * supported packages.
     */
    public boolean shouldUsePackageVirtualResolution(String virtualRepoKey) {
        return internalPackageHandlerService.isPackageSupported(virtualRepoKey);
    }

    public BaseResource getItemInfoFromVirtual(PackageRepo virtualRepo, PackageRequestContext context)throws PackageVirtualTraversalException {
        try {
            // The cast assumes the key names a PackageVirtualRepository; a repository of another
            // type fails here with a ClassCastException, which neither catch block handles.
            PackageVirtualRepository virtualRepository = (PackageVirtualRepository) internalPackageHandlerService.getRepository(virtualRepo.getKey());

            // First-found is chosen when the repository is not a merger controller (a null lookup
            // result also lands here) or when its strategy for this context is anything other than
            // MERGER; the pattern variable controller is only usable in the merger path below.
            if (!(virtualRepository instanceof PackageVirtualRepoMetadataMergerController<?> controller)
                    || VirtualResolutionStrategyType.MERGER != controller.getVirtualResolutionStrategy(context)) {
                // Not a merging repo: fall back to first found resolution
                log.debug("Using first found resolution for virtual repo {}, path {}", virtualRepo.getKey(), context.getPath());
                final VirtualRepoTraversalResolver virtualRepoTraversalResolver = this.virtualRepoTraversalProvider.getVirtualRepoTraversalResolver();
                // The shared traversable reports returnCurrentValue and no merged result, so the
                // resolver gets plain per-repository downloads.
                return virtualRepoTraversalResolver.resolve(context, this.packageDownloadFirstFoundResolver);
            }

            VirtualRepoTraversalMergerBase virtualRepoTraversalMergerBase = this.virtualRepoTraversalProvider.getVirtualRepoTraversalMerger();
            // A fresh merger traversable wraps the controller for each call, because the
            // controller differs per virtual repository.
            return virtualRepoTraversalMergerBase.resolve(context, new PackageMetadataMergerTraversable(controller));
        } catch (PackageVirtualTraversalException e) {
            throw e;
        } catch (PackageException e) {
            throw new PackageVirtualTraversalException(e);
        }
    }

    /**
     * Returns the resolver's payload cast unchecked to U. An unfounded resource becomes a
     * PackageException carrying its status, reason and headers, and any other outcome, including
     * null, becomes PackageNotFoundException. The context may be null and is passed to the
     * resolver as is.
     */
    @Nullable
    public <T extends PackageRepository, U> U getResultFromVirtual(@Nullable PackageRequestContext packageRequestContext, PackageVirtualApiResolverController<T,U> packageVirtualApiResolver) throws PackageException {
        BaseResource baseResource = virtualRepoTraversalProvider.getVirtualRepoTraversalResolver().resolve(packageRequestContext, new PackageApiResolverTraversable<>(this.internalPackageHandlerService, packageVirtualApiResolver));
        if (baseResource instanceof PackageVirtualResource packageVirtualResource) {
            return (U) packageVirtualResource.getResult();
        } else if (baseResource instanceof PackageUnfoundedResource unfoundedResource) {
            // Missing additional headers are replaced with an empty map, so the exception always
            // receives a non-null header map.
            throw new PackageException(unfoundedResource.getStatusCode(), unfoundedResource.getReason(), unfoundedResource.getReason(),
                    Optional.ofNullable(unfoundedResource.getAdditionalHeaders()).orElse(new HashMap<>()));
        } else {
            // Neither a resolved nor an unfounded resource
            throw new PackageNotFoundException("Not found");
        }
    }

    /**
     * A null response from first-found resolution becomes a 404 PackageException. Exceptions from
     * resolution are logged at debug and rethrown; the final 404 is thrown outside the try and is
     * not logged. virtualRepoKey is not read by this method.
     */
    public <T extends PackageRepository> Response getFirstFoundResponseFromVirtual(PackageRequestContext packageRequestContext,
                                                                                   String virtualRepoKey,
                                                                                   PackageRepositoryResponseResolutionFunc<T> packageRepositoryResponseResolutionFunc) throws PackageException {
        try {
            Response res = getResultFromVirtual(packageRequestContext, new PackageResponseFirstFoundResolverController<>(packageRepositoryResponseResolutionFunc));
            if (res != null) {
                return res;
            }
        } catch (PackageException e) {
            log.debug("", e);
            throw e;
        }

        throw new PackageException(404 ,"Not Found", "Not Found");
    }

    /**
     * Builds a download request for one member repository from the request's path, alternative URL
     * and zip resource path, keyed by the real repository. A failed download is reported as data,
     * as an unfounded resource carrying the exception's status and public reason.
     */
    private BaseResource downloadFromRepo(PackageRequestContext requestContext, PackageRepo realRepo) {
        PackageDownloadContext packageDownloadContext = null;
        try {
            packageDownloadContext = PackageDownloadContext.builder()
                    .repoKey(realRepo.getKey())
                    .path(requestContext.getPath())
                    .alternativeUrl(requestContext.getAlternativeUrl())
                    .zipResourcePath(requestContext.getZipResourcePath())
                    .build();
            return this.downloadService.getResource(packageDownloadContext);
        } catch (PackageException e) {
            // The catch reads the key and path back from the built context, which is assigned
            // before getResource is called.
            String repoKey = packageDownloadContext.getRepoKey();
            String path = packageDownloadContext.getPath();
            return new PackageUnfoundedResource(repoKey, path, e.getStatus(), e.getPublicReason());
        }
    }

    /**
     * First-found traversal strategy: it keeps the current value and never supplies a merged
     * result (getMergedResult returns null), so only per-repository downloads contribute.
     */
    private class PackageDownloadFirstFoundResolverTraversable implements PackageVirtualResolverControllerTraversable {

        @Override
        public VirtualResolverState getResolverState() {
            return VirtualResolverState.returnCurrentValue;
        }

        @Override
        public BaseResource getMergedResult(String virtualRepoKey, PackageRequestContext requestContext) {
            return null;
        }

        @Override
        public BaseResource getResourceFromRepo(PackageRequestContext requestContext, PackageRepo realRepo) {
            return downloadFromRepo(requestContext, realRepo);
        }
    }

    /**
     * Merger strategy that takes every merger-controller method from the wrapped controller and
     * adds only the per-repository download.
     */
    private class PackageMetadataMergerTraversable<T extends PackageMetadataRow> implements PackageVirtualRepoMetadataMergerTraversable<T> {

        /**
         * Lombok generates forwarding methods for the controller's methods, so the merge behaviour
         * is entirely the wrapped controller's.
         */
        @Delegate
        private final PackageVirtualRepoMetadataMergerController<T> repoMetadataMerger;

        private PackageMetadataMergerTraversable(PackageVirtualRepoMetadataMergerController<T> repoMetadataMerger) {
            this.repoMetadataMerger = repoMetadataMerger;
        }

        @Override
        public BaseResource getResourceFromRepo(PackageRequestContext requestContext, PackageRepo realRepo) {
            return downloadFromRepo(requestContext, realRepo);
        }
    }
}
