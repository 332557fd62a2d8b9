/*
 * Adapts the generic endpoint call to the inherited getAllPackageRevisionsV2 handler, prepending
 * the repository key kept by the ConanResource base to six positional string arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanGetAllPackageRevisionsV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanGetAllPackageRevisionsV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Reads indexes 0 through 5, casting each to String; a shorter array throws
     * ArrayIndexOutOfBoundsException and a non-String element throws ClassCastException, both
     * before the handler is reached.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getAllPackageRevisionsV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4], (String) endPointParams[5]);
    }
}
