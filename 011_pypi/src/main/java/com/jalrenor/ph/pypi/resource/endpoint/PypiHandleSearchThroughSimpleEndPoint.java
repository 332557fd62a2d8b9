/*
 * Exposes the inherited handleSearchThroughSimple method as a PackageApiEndPoint, so the generic
 * endpoint framework can call it through the untyped executeEndpoint.
 */
package com.jalrenor.ph.pypi.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PypiHandleSearchThroughSimpleEndPoint extends PypiResource implements PackageApiEndPoint {
    public PypiHandleSearchThroughSimpleEndPoint(PypiRepository pypiRepository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(pypiRepository, repoKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // The caller must put the request body stream first. An empty array throws
        // ArrayIndexOutOfBoundsException, a non-stream value throws ClassCastException, and extra
        // parameters are ignored.
        return handleSearchThroughSimple((InputStream) endPointParams[0]);
    }
}
