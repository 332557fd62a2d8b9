/*
 * Exposes one GET endpoint that lists a repository's branches. It hands the repository key, owner
 * segment and repository segment unchanged to VcsRemoteRepository.getBranches and returns its
 * Response as is.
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

public class VcsBranchesCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    /**
     * Does all the work for this resource, which adds no validation of its own before delegating.
     */
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsBranchesCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                      VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}")
    public Response getBranches(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                    @PathParam("repo") String repo) throws PackageException {
        // No regex is given in the template, so each segment matches one path element, and a slash
        // inside userOrg or repo will not match this route.
        return vcsRemoteRepository.getBranches(repoKey, userOrg, repo);
    }
}
