/*
 * Adapts the all-pods-versions index handler to the `PackageApiEndPoint` interface. The three hash
 * parts of the index file name are taken positionally from the call's arguments.
 */
package com.jalrenor.ph.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.repository.CocoaPodsRepository;
import com.jalrenor.ph.resource.CocoaPodsResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class CocoaPodsGetPodsRepositoryIndex extends CocoaPodsResource implements PackageApiEndPoint {
    public CocoaPodsGetPodsRepositoryIndex(CocoaPodsRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // Expects at least three `String`s: first, second and third hash. A missing element or
        // another type fails with an array-index or cast exception.
        return getCocoaPodsRepositoryIndex((String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2]);
    }
}
