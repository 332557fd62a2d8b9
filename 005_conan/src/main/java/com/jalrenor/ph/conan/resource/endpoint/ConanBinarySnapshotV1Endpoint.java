/*
 * Turns a positional PackageApiEndPoint call into a call to the inherited getBinarySnapshotV1,
 * prefixed with the inherited repoKey field rather than any key from the arguments.
 */
package com.jalrenor.ph.conan.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ConanBinarySnapshotV1Endpoint extends ConanResource implements PackageApiEndPoint {
    public ConanBinarySnapshotV1Endpoint(ConanRepository conanRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(conanRepository, repoKey, request, packageHandlerService);
    }

    /**
     * Exactly indexes 0 through 4 are read and cast to String; a shorter array throws
     * ArrayIndexOutOfBoundsException and anything after index 4 is never seen.
     */
    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getBinarySnapshotV1(this.repoKey, (String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4]);
    }
}
