/*
 * Adapts the generic endpoint call to PypiResource.getScopedPackageIndex, casting the first three
 * parameters to String and passing them in the same order.
 */
package com.jalrenor.ph.pypi.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PypiGetScopedDistributionEndPoint extends PypiResource implements PackageApiEndPoint {
    public PypiGetScopedDistributionEndPoint(PypiRepository pypiRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(pypiRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // Parameters beyond the third are ignored. Fewer than three throws
        // ArrayIndexOutOfBoundsException, and a non-String among them throws ClassCastException,
        // both before getScopedPackageIndex is called.
        return getScopedPackageIndex((String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2]);
    }
}
