/*
 * Answers a generic endpoint call with the inherited repoInfo() Response, using no arguments from
 * the call.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanRepoInfoEndpoint extends ConanResource implements PackageApiEndPoint {

    /**
     * Passes all four collaborators straight to ConanResource; this class declares no fields of
     * its own.
     */
    public ConanRepoInfoEndpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) {
        // The call array is ignored, so any number of arguments, including none, gives the same
        // result. Unlike its sibling endpoints, this method declares no PackageException.
        return repoInfo();
    }
}
