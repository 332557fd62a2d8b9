/*
 * Adapts the inherited tag-listing resource to the generic PackageApiEndPoint style, so tags can
 * be listed through executeEndpoint with an untyped argument array. The constructor forwards
 * request, service, rootCommand and repository to the superclass.
 */
package com.jalrenor.ph.vcs.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRemoteRepository;
import com.jalrenor.ph.vcs.resource.subresource.VcsTagsCommandResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class VcsGetTagsEndPoint extends VcsTagsCommandResource implements PackageApiEndPoint {

    public VcsGetTagsEndPoint(HttpServletRequest request, PackageHandlerService packageHandlerService, String rootCommand, VcsRemoteRepository vcsRemoteRepository) {
        super(request, packageHandlerService, rootCommand, vcsRemoteRepository);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return getTags((String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2]);
    }
}
