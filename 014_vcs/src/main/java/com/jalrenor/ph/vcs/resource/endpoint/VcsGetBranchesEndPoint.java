/*
 * Adapts the inherited branch-listing resource to the generic PackageApiEndPoint style, so
 * branches can be listed through executeEndpoint with an untyped argument array. The third
 * constructor argument, named context here, is forwarded to the superclass like the others.
 */
package com.jalrenor.ph.vcs.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRemoteRepository;
import com.jalrenor.ph.vcs.resource.subresource.VcsBranchesCommandResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class VcsGetBranchesEndPoint extends VcsBranchesCommandResource implements PackageApiEndPoint {
    public VcsGetBranchesEndPoint(HttpServletRequest request, PackageHandlerService packageHandlerService, String context, VcsRemoteRepository vcsRemoteRepository) {
        super(request, packageHandlerService, context, vcsRemoteRepository);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getBranches((String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2]);
    }
}
