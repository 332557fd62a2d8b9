/*
 * Adapts the generic PackageApiEndPoint call to the inherited getBinaryDownloadUrlsV1 handler,
 * pairing this instance's repository key with five caller-supplied strings.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanBinaryDownloadUrlsV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanBinaryDownloadUrlsV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Each of endPointParams[0] to [4] is cast to String and passed in that order; fewer than five
     * elements throws ArrayIndexOutOfBoundsException, extra ones are ignored, and nulls pass
     * through.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getBinaryDownloadUrlsV1(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4]);
    }
}
