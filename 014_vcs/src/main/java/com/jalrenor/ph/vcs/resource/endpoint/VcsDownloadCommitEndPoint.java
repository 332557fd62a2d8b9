/*
 * Adapts the inherited commit-download resource to the generic PackageApiEndPoint style, so a
 * commit download can run through executeEndpoint with an untyped argument array. The constructor
 * hands its request, service, rootCommand and remote repository unchanged to the superclass.
 */
package com.jalrenor.ph.vcs.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRemoteRepository;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadCommitCommandResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class VcsDownloadCommitEndPoint extends VcsDownloadCommitCommandResource implements PackageApiEndPoint {

    public VcsDownloadCommitEndPoint(HttpServletRequest request, PackageHandlerService packageHandlerService, String rootCommand, VcsRemoteRepository vcsRemoteRepository) {
        super(request, packageHandlerService, rootCommand, vcsRemoteRepository);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return downloadCommit((String) endPointParams[0],(String) endPointParams[1],(String) endPointParams[2],(String) endPointParams[3],
                (String) endPointParams[4], (String) endPointParams[5]);
    }
}
