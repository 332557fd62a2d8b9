/*
 * Serves a repository snapshot at a given commit as an archive through a GET endpoint. Every path
 * and query value goes directly to VcsRemoteRepository.downloadCommit. The commit template uses
 * .+, so the segment may contain slashes. Unlike the branch and tag file resources, it is never
 * split on '!'.
 */
package com.jalrenor.ph.vcs.resource.subresource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRemoteRepository;
import com.jalrenor.ph.vcs.resource.VcsPackageDiscriminator;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public class VcsDownloadCommitCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsDownloadCommitCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                            VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}/{commit: .+}")
    public Response downloadCommit(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                  @PathParam("repo") String repo, @PathParam("commit") String commit,
                                  @DefaultValue("") @QueryParam("properties") String properties,
                                  @DefaultValue("tar.gz") @QueryParam("ext") String fileExt) throws PackageException {
        // fileExt becomes tar.gz and properties becomes an empty string when the query omits them.
        // Nothing here checks either value, so any ext string reaches the repository layer.
        return vcsRemoteRepository.downloadCommit(repoKey, request.getMethod(), userOrg, repo, commit, properties, fileExt);
    }
}
