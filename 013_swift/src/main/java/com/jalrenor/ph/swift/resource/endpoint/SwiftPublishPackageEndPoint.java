/*
 * Runs package publishing through the generic endpoint interface. Scope and name are lowercased,
 * and the multipart body travels inside SwiftInfo. No Accept check applies, since the required
 * header argument is null.
 */
package com.jalrenor.ph.swift.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.resource.SwiftResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class SwiftPublishPackageEndPoint extends SwiftResource implements PackageApiEndPoint {

    public SwiftPublishPackageEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // The order is scope, package name, version, then the FormDataMultiPart body. Unlike the
        // fetch wrappers, this repository call receives no servlet request.
        return publishPackage((String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (FormDataMultiPart) endPointParams[3]);
    }
}
