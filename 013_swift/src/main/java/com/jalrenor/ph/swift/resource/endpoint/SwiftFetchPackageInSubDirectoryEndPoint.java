/*
 * Lets the generic endpoint interface reach the directory-prefix lookup. The first positional
 * parameter is cast to the path, which is handed to the repository together with the repository
 * key.
 */
package com.jalrenor.ph.swift.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.resource.SwiftResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class SwiftFetchPackageInSubDirectoryEndPoint extends SwiftResource implements PackageApiEndPoint {

    public SwiftFetchPackageInSubDirectoryEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // No Accept check applies here, because the inherited call passes null for both header
        // arguments. A null repository response becomes 404.
        return fetchPackageWithDirectoryPrefix((String) endPointParams[0]);
    }
}
