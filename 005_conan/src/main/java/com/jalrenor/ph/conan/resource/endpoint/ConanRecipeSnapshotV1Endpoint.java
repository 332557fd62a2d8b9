/*
 * Bridges the generic PackageApiEndPoint call to the inherited getRecipeSnapshotV1, with the
 * repository key taken from the base class rather than from the arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanRecipeSnapshotV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanRecipeSnapshotV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Needs four elements at indexes 0 to 3, each cast to String and passed in the same order;
     * extra elements are ignored.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getRecipeSnapshotV1(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3]);
    }
}
