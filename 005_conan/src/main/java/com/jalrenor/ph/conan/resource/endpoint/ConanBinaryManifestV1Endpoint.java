/*
 * Routes a generic endpoint invocation to the inherited getBinaryManifestV1 handler, using the
 * repository key held by the ConanResource base and five positional string arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanBinaryManifestV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanBinaryManifestV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Positions 0 to 4 must hold Strings or null, in the order the handler expects; a non-String
     * element throws ClassCastException before the handler runs.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getBinaryManifestV1(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4]);
    }
}
