/*
 * Dispatches a positional endpoint call to the inherited getPackageLatestRevisionV2, combining the
 * repository key from the ConanResource base with six string arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanGetPackageLatestRevisionV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanGetPackageLatestRevisionV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Needs at least six elements; each of indexes 0 to 5 is cast to String in order, so two
     * swapped arguments are not detected here and reach the handler as given.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getPackageLatestRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4], (String) endPointParams[5]);
    }
}
