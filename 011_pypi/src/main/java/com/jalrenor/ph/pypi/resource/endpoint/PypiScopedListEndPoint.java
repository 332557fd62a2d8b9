/*
 * Exposes the inherited scopedRepoIndex method as a PackageApiEndPoint, so the endpoint framework
 * can request a scoped index with untyped parameters.
 */
package com.jalrenor.ph.pypi.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PypiScopedListEndPoint extends PypiResource implements PackageApiEndPoint {
    public PypiScopedListEndPoint(PypiRepository pypiRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(pypiRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // Needs at least two parameters, both String or null, passed to scopedRepoIndex in this
        // order. Fewer throw ArrayIndexOutOfBoundsException, other types throw ClassCastException,
        // and extras are ignored.
        return scopedRepoIndex((String) endPointParams[0], (String) endPointParams[1]);
    }
}
