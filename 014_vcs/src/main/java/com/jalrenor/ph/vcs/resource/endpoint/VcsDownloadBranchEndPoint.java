/*
 * Adapts the inherited branch-download resource to the generic PackageApiEndPoint style, so a
 * branch download can run through executeEndpoint with an untyped argument array. The constructor
 * passes its four arguments straight to the superclass.
 */
package com.jalrenor.ph.vcs.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRemoteRepository;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadBranchCommandResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class VcsDownloadBranchEndPoint extends VcsDownloadBranchCommandResource implements PackageApiEndPoint {

    public VcsDownloadBranchEndPoint(HttpServletRequest request, PackageHandlerService packageHandlerService, String rootCommand, VcsRemoteRepository vcsRemoteRepository) {
        super(request, packageHandlerService, rootCommand, vcsRemoteRepository);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return downloadBranch((String) endPointParams[0],(String) endPointParams[1],(String) endPointParams[2],(String) endPointParams[3],
                (String) endPointParams[4], (String) endPointParams[5]);
    }
}
