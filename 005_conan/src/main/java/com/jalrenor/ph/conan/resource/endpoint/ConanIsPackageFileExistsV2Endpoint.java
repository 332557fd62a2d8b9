/*
 * Adapts the generic endpoint call to the inherited isPackageFileExistsAccordingToFullRevisionV2,
 * passing the repository key held by the ConanResource base and eight positional strings.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanIsPackageFileExistsV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanIsPackageFileExistsV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Indexes 0 through 7 are read in order and cast to String, so the array must hold at least
     * eight elements; a non-String at any position throws ClassCastException before the check
     * runs.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return isPackageFileExistsAccordingToFullRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4], (String) endPointParams[5], (String) endPointParams[6], (String) endPointParams[7]);
    }
}
