/*
 * Forwards an endpoint invocation to the inherited getBinaryUploadUrlsV1 with the repository key,
 * one Map and five strings taken by position.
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

public class ConanBinaryUploadUrlsV1Endpoint extends ConanResource implements PackageApiEndPoint {

    public ConanBinaryUploadUrlsV1Endpoint(ConanRepository repository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(repository, repoKey, request, packageHandlerService);
    }

    /**
     * Index 0 must be a Map, cast raw so its entries are not checked here, and indexes 1 to 5 must
     * be Strings or null, so at least six elements are needed.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getBinaryUploadUrlsV1(repoKey, (Map)endPointParams[0], (String)endPointParams[1], (String)endPointParams[2], (String)endPointParams[3], (String)endPointParams[4], (String)endPointParams[5]);
    }
}
