/*
 * Exposes one GET endpoint that returns a repository's refs. It forwards the repository key, owner
 * segment and repository segment to VcsRemoteRepository.getRefs and returns that Response
 * unchanged.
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

public class VcsRefsCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    /**
     * Every request handled here is fulfilled by this repository, with no other state kept in the
     * resource.
     */
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsRefsCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                  VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}")
    public Response getRefs(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                @PathParam("repo") String repo) throws PackageException {
        // Each segment comes from a template without a regex, so it is a single path element, and
        // requests with extra segments do not reach this method.
        return vcsRemoteRepository.getRefs(repoKey, userOrg, repo);
    }
}
