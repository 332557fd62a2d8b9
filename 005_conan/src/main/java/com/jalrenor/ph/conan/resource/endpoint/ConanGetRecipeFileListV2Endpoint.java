/*
 * Maps the generic endpoint call onto the inherited getRecipeFileListAccordingToRevisionV2,
 * supplying the inherited repoKey followed by five strings read by position.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanGetRecipeFileListV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanGetRecipeFileListV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Indexes 0 to 4 are cast to String; an element of another type throws ClassCastException, a
     * missing one throws ArrayIndexOutOfBoundsException, and null is forwarded as null unchanged.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getRecipeFileListAccordingToRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4]);
    }
}
