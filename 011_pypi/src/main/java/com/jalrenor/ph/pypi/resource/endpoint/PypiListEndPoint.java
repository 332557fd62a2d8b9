/*
 * Exposes the inherited getRepoIndex method as a PackageApiEndPoint, so the endpoint framework can
 * serve the repository index through its uniform executeEndpoint call.
 */
package com.jalrenor.ph.pypi.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PypiListEndPoint extends PypiResource implements PackageApiEndPoint {
    public PypiListEndPoint(PypiRepository pypiRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(pypiRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // All parameters are ignored; the result depends only on the repository, repoKey and
        // request given to the constructor.
        return getRepoIndex();
    }
}
