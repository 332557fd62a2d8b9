/*
 * Answers a ping for one repository by delegating to the inherited handlePing with the repository
 * key held by the ConanResource base.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanPingV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanPingV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * The endPointParams array is never read, so an empty array or any arguments at all are
     * accepted here; only the inherited repoKey reaches the handler.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return handlePing(this.repoKey);
    }
}
