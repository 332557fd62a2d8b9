/*
 * Forwards a positional endpoint call to the inherited isRecipeFileExistsAccordingToRevisionV2,
 * combining the inherited repoKey with six string arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanIsRecipeFileExistsV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanIsRecipeFileExistsV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Each of indexes 0 to 5 is cast to String and handed over unchanged; the cast accepts null,
     * so empty positions reach the handler as null rather than failing here.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return isRecipeFileExistsAccordingToRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4], (String) endPointParams[5]);
    }
}
