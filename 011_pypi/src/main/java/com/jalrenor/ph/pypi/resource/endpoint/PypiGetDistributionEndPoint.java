/*
 * Adapts the generic endpoint call to PypiResource.getPackageIndex, casting the first parameter to
 * String and passing it as the only argument.
 */
package com.jalrenor.ph.pypi.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PypiGetDistributionEndPoint extends PypiResource implements PackageApiEndPoint {
    public PypiGetDistributionEndPoint(PypiRepository pypiRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(pypiRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // With no parameters this throws ArrayIndexOutOfBoundsException. A non-String first
        // parameter throws ClassCastException before any lookup runs. Any extra parameters are
        // ignored.
        return getPackageIndex((String) endPointParams[0]);
    }
}
