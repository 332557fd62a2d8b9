/*
 * Maps the generic endpoint call to the inherited scopedRepoIndex method, taking two String
 * parameters in order from the untyped array.
 */
package com.jalrenor.ph.pypi.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ScopedListEndPoint extends PypiResource implements PackageApiEndPoint {

    public ScopedListEndPoint(PypiRepository pypiRepository, String repositoryKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(pypiRepository, repositoryKey, request, packageHandlerService);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // Elements 0 and 1 are cast to String and used by position; fewer than two elements throws
        // ArrayIndexOutOfBoundsException, and a third is ignored.
        return scopedRepoIndex((String)endPointParams[0], (String)endPointParams[1]);
    }

}
