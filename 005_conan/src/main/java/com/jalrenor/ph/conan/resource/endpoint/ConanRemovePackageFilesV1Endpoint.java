/*
 * Turns a generic endpoint call into a removePackageFilesV1 call and returns its Response
 * unchanged. It forwards a map argument, then the inherited repoKey, then five String arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanRemovePackageFilesV1Endpoint extends ConanResource implements PackageApiEndPoint {

    /**
     * Passes all four collaborators straight to ConanResource; this class declares no fields of
     * its own.
     */
    public ConanRemovePackageFilesV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // Element 0 must be the map and is placed before repoKey, and elements 1 to 5 follow as
        // Strings, so the array needs six entries. Generic types are erased, so the cast checks
        // only that element 0 is a Map.
        return removePackageFilesV1((Map<String, List<String>>)endPointParams[0], repoKey,
                (String)endPointParams[1], (String)endPointParams[2],(String)endPointParams[3],
                (String)endPointParams[4], (String)endPointParams[5]);
    }
}
