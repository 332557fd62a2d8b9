/*
 * Delegates a generic endpoint invocation to the inherited getRecipeManifestV1, pairing the
 * inherited repoKey with four positional string arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanRecipeManifestV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanRecipeManifestV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * The four values at indexes 0 to 3 must be Strings or null; any other type throws
     * ClassCastException, and the response comes directly from the inherited handler.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getRecipeManifestV1(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3]);
    }
}
