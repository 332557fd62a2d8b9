/*
 * Turns a generic endpoint call into an uploadPackageFileV2 call. It passes the inherited repoKey,
 * eight String arguments, the request body stream and the request headers, and returns the
 * resulting Response.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class ConanUploadPackageFileV2Endpoint extends ConanResource implements PackageApiEndPoint {

    /**
     * Passes all four collaborators straight to ConanResource; this class declares no fields of
     * its own.
     */
    public ConanUploadPackageFileV2Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // The array needs ten entries in fixed order: Strings at 0 to 7, the InputStream at 8 and
        // the HttpHeaders at 9. This method neither reads nor closes the stream; it hands the
        // stream on as received.
        return uploadPackageFileV2(repoKey, (String)endPointParams[0], (String)endPointParams[1],
                (String)endPointParams[2], (String)endPointParams[3], (String)endPointParams[4],
                (String)endPointParams[5], (String)endPointParams[6], (String)endPointParams[7],
                (InputStream)endPointParams[8], (HttpHeaders)endPointParams[9]);
    }
}
