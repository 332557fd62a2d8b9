/*
 * Exposes one GET endpoint that lists a repository's tags. The repository key, owner segment and
 * repository segment go straight to VcsRemoteRepository.getTags, and its Response is returned as
 * is.
 */
package com.jalrenor.ph.vcs.resource.subresource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRemoteRepository;
import com.jalrenor.ph.vcs.resource.VcsPackageDiscriminator;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class VcsTagsCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    /**
     * Does all the lookup work, and this resource adds no checks of its own.
     */
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsTagsCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                  VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}")
    public Response getTags(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                            @PathParam("repo") String repo) throws PackageException {
        // Each template segment lacks a regex, so it matches exactly one path element. Nothing is
        // validated before the call, and any PackageException propagates to the caller.
        return vcsRemoteRepository.getTags(repoKey, userOrg, repo);
    }
}
