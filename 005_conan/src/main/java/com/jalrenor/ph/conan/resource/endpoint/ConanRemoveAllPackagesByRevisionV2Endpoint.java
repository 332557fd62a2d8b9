/*
 * Dispatches a generic endpoint call to the inherited removeAllPackagesAccordingToRevisionV2,
 * using the repository key kept by the ConanResource base and five positional strings.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanRemoveAllPackagesByRevisionV2Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanRemoveAllPackagesByRevisionV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Indexes 0 to 4 are cast to String and forwarded with no content check, so a mis-ordered
     * array reaches the handler as given; a shorter array throws ArrayIndexOutOfBoundsException
     * first.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return removeAllPackagesAccordingToRevisionV2(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4]);
    }
}
