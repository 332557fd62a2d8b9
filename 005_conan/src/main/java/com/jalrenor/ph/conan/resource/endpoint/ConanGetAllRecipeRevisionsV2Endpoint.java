/*
 * Connects the generic PackageApiEndPoint entry point to the inherited getAllRecipeRevisionsV2,
 * which receives the inherited repoKey and four strings taken by position.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanGetAllRecipeRevisionsV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanGetAllRecipeRevisionsV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Only indexes 0 to 3 are used, so callers must place the four values in the handler's
     * parameter order; later elements are ignored and nulls are forwarded unchanged.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getAllRecipeRevisionsV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3]);
    }
}
