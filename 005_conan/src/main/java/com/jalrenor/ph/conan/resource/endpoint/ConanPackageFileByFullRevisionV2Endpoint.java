/*
 * Routes a generic endpoint invocation to the inherited getPackageFileAccordingToFullRevisionV2,
 * supplying the repository key kept by the ConanResource base and eight positional strings.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanPackageFileByFullRevisionV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanPackageFileByFullRevisionV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Requires at least eight elements, cast to String in index order 0 to 7; a shorter array
     * throws ArrayIndexOutOfBoundsException, a wrong type throws ClassCastException, and extra
     * elements are ignored.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getPackageFileAccordingToFullRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4], (String) endPointParams[5], (String) endPointParams[6], (String) endPointParams[7]);
    }
}
