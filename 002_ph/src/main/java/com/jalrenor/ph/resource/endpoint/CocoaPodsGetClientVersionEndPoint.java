/*
 * Adapts the client-version handler to the `PackageApiEndPoint` interface, so the CocoaPods
 * version YAML can be served through `executeEndpoint` rather than only through the annotated
 * path.
 */
package com.jalrenor.ph.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.repository.CocoaPodsRepository;
import com.jalrenor.ph.resource.CocoaPodsResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class CocoaPodsGetClientVersionEndPoint extends CocoaPodsResource implements PackageApiEndPoint {
    public CocoaPodsGetClientVersionEndPoint(CocoaPodsRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // No parameters are needed, so any `endPointParams` passed in are ignored.
        return getCocoaPodsClientVersion();
    }
}
