/*
 * Adapts the generic PackageApiEndPoint call to the inherited
 * getPackageFileListAccordingToFullRevisionV2, passing the inherited repoKey and seven strings
 * taken by position.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanPackageFileListByFullRevisionV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanPackageFileListByFullRevisionV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Reads exactly indexes 0 through 6; the caller must order the seven values as the handler's
     * parameters expect, since each is cast to String and passed without any check of its content.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getPackageFileListAccordingToFullRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4], (String) endPointParams[5], (String) endPointParams[6]);
    }
}
