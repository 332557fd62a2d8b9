/*
 * Forwards an endpoint invocation to the inherited getRecipeUploadUrlsV1 with the repository key,
 * one Map and four strings read by position.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanRecipeUploadUrlsV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanRecipeUploadUrlsV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Index 0 must be a Map, cast raw so its entries are not checked here, and indexes 1 to 4 must
     * be Strings or null; at least five elements are needed.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getRecipeUploadUrlsV1(this.repoKey, (Map) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4]);
    }
}
