/*
 * Adapts a PackageVirtualApiResolverController into a traversable resolver that produces one
 * BaseResource per sub-repository. For each real repo, it looks up the repository by key through
 * the internal service and runs the resolver's API on it. The result is wrapped in a
 * PackageVirtualResource, while a PackageException becomes a PackageUnfoundedResource that keeps
 * the exception's status, message and headers. Merging is forwarded to the resolver and wrapped
 * the same way, and Lombok forwards the controller's remaining methods. Unless the resolver's
 * state is returnCurrentValue, each per-repo result is closed right after execution.
 */
package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.service.InternalPackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.util.StreamUtils;

import javax.ws.rs.core.Response;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.experimental.Delegate;
import lombok.experimental.FieldDefaults;

import org.talleto.common.resource.BaseResource;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class PackageApiResolverTraversable<T extends PackageRepository, U> implements PackageVirtualResolverControllerTraversable {

    InternalPackageHandlerService internalPackageHandlerService;
    @Delegate(excludes = ExcludedMethods.class)
    PackageVirtualApiResolverController<T, U> apiResolver;
    boolean isReturnCurrentValue;

    public PackageApiResolverTraversable(final InternalPackageHandlerService internalPackageHandlerService, final PackageVirtualApiResolverController<T, U> apiResolver) {
        this.internalPackageHandlerService = internalPackageHandlerService;
        this.apiResolver = apiResolver;
        // Read once at construction, and closeResultQuietlyIfNeeded relies on this stored flag for
        // every later call.
        isReturnCurrentValue = VirtualResolverState.returnCurrentValue == apiResolver.getResolverState();
    }

    @Override
    public BaseResource getResourceFromRepo(final PackageRequestContext requestContext, final PackageRepo realRepo) {
        try {
            T packageRepository = internalPackageHandlerService.getRepository(realRepo.getKey());
            U result = apiResolver.executeApiOnRepo(packageRepository, realRepo);
            // Closing happens before wrapping, so unless the state is returnCurrentValue, the
            // returned resource holds an already-closed Response or Closeable.
            closeResultQuietlyIfNeeded(result);
            return new PackageVirtualResource<>(result, realRepo.getKey(), requestContext.getRequestContextInfo());
        } catch (PackageException e) {
            // Additional headers may be null, and an empty map is substituted so the unfound
            // resource always receives a map.
            return new PackageUnfoundedResource(realRepo.getKey(), requestContext.getRequestContextInfo(), e.getStatus(), e.getMessage(), Optional.ofNullable(e.getAdditionalHeaders()).orElse(new HashMap<>()));
        }
    }

    @Override
    public BaseResource getMergedResult(String virtualRepoKey, PackageRequestContext requestContext) {
        // The merged resource is keyed by the virtual repo and the request path, whereas per-repo
        // resources carry the request context info.
        return new PackageVirtualResource<>(apiResolver.getMergedResult(virtualRepoKey, requestContext),
                virtualRepoKey, requestContext.getPath());
    }

    /**
     * A Response is closed through HttpUtils and any other Closeable through StreamUtils. Other
     * types, and a null result, fail both instanceof checks and are left untouched.
     */
    private void closeResultQuietlyIfNeeded(U result) {
        if (isReturnCurrentValue) {
            return;
        }
        if (result instanceof Response response) {
            HttpUtils.closeResponseQuietly(response);
        } else if (result instanceof Closeable closeable) {
            StreamUtils.close(closeable);
        }
    }

    // Methods of apiResolver that are not delegated, since this class implements them itself
    private interface ExcludedMethods {
        BaseResource getMergedResult(String virtualRepoKey, PackageRequestContext requestContext);
    }
}
