/*
 * Implements a first-found resolver whose per-repository call runs a Response-producing function
 * and keeps only success or redirect statuses. Any other status is converted into a
 * PackageException after its response is closed. PackageApiResolverTraversable.getResourceFromRepo
 * catches that exception and reports the repo as unfound with the same status.
 */
package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageRepositoryResponseResolutionFunc;
import com.jalrenor.ph.util.HttpUtils;

import javax.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PackageResponseFirstFoundResolverController<T extends PackageRepository>
        extends PackageVirtualApiResolverFirstFoundController<T, Response> {

    private final PackageRepositoryResponseResolutionFunc<T> packageRepositoryResponseResolutionFunc;

    @Override
    public Response executeApiOnRepo(T artifactoryTopRepository, PackageRepo realRepo) throws PackageException {
        Response response = packageRepositoryResponseResolutionFunc.resolve(artifactoryTopRepository, realRepo);
        // A success or redirect response is returned; any other status is turned into an exception
        if (HttpUtils.isInSuccessOrRedirectResponseCodeRange(response.getStatus())) {
            return response;
        }
        throw createPackageExceptionFromResponse(response);
    }

    /**
     * The message is the entity when it is a String, otherwise the reason phrase. For example, a
     * 404 without a string body yields "Not Found", which is used for both message arguments.
     */
    private static PackageException createPackageExceptionFromResponse(Response response) {
        String msg;
        if (response.getEntity() instanceof String) {
            msg = response.getEntity().toString();
        } else {
            msg = response.getStatusInfo().getReasonPhrase();
        }
        // The entity and status info are read before this close.
        HttpUtils.closeResponseQuietly(response);
        return new PackageException(response.getStatus(), msg, msg);
    }
}
