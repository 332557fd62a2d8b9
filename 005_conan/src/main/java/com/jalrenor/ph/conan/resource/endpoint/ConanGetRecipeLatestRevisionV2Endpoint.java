/*
 * Delegates a generic endpoint invocation to the inherited getRecipeLatestRevisionV2, with the
 * repository key taken from the ConanResource base rather than from the arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanGetRecipeLatestRevisionV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanGetRecipeLatestRevisionV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Four elements are required at indexes 0 to 3, each cast to String; anything beyond index 3
     * is ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getRecipeLatestRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3]);
    }
}
