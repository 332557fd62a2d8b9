/*
 * Exposes the inherited repoInfo method as a PackageApiEndPoint, so the endpoint framework can
 * answer repository info requests through its uniform executeEndpoint call.
 */
package com.jalrenor.ph.pypi.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PypiRepoInfoEndPoint extends PypiResource implements PackageApiEndPoint {
    public PypiRepoInfoEndPoint(PypiRepository pypiRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(pypiRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // The parameters are never read; the answer comes only from the state the constructor
        // passed to PypiResource.
        return repoInfo();
    }
}
