/*
 * Converts a positional endpoint call into the inherited getRecipeDownloadUrlsV1, prefixed with
 * the repository key from the ConanResource base.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanRecipeDownloadUrlsV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanRecipeDownloadUrlsV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Indexes 0 to 3 are cast to String and passed in order; a shorter array throws
     * ArrayIndexOutOfBoundsException, elements after index 3 are dropped, and null elements are
     * forwarded as null.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getRecipeDownloadUrlsV1(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3]);
    }
}
