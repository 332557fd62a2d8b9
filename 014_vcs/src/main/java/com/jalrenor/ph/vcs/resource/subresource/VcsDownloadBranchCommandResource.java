/*
 * Serves a branch as a downloadable archive over GET. It first splits an optional in-archive path
 * off the branch segment, then calls VcsRemoteRepository.downloadBranch. The branch template uses
 * the regex .+, so names with slashes such as feature/x are captured whole. The ext query value
 * picks the archive format and defaults to tar.gz; properties defaults to an empty string.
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

import org.apache.commons.lang.StringUtils;

public class VcsDownloadBranchCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsDownloadBranchCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                            VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}/{branchName: .+}")
    public Response downloadBranch(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                    @PathParam("repo") String repo, @PathParam("branchName") String branchName,
                                    @DefaultValue("") @QueryParam("properties") String properties,
                                    @DefaultValue("tar.gz") @QueryParam("ext") String fileExt) throws PackageException {
        // The part after the last '!' is a path inside the branch archive
        String filepath = StringUtils.substringAfterLast(branchName, "!");
        // Example: feature/x!docs/a.md gives branch feature/x and filepath docs/a.md. With no '!',
        // substringAfterLast returns an empty string, so the name stays whole. A name ending in
        // '!' also stays whole, '!' included. A blank filepath is still forwarded below.
        if (StringUtils.isNotBlank(filepath)) {
            branchName = StringUtils.substringBeforeLast(branchName, "!");
            log.debug("Using branch name '{}' with internal filepath '{}'", branchName, filepath);
        }

        // The two null arguments are passed through as they stand. request.getMethod() forwards
        // the HTTP verb: GET, or HEAD when the JAX-RS runtime serves HEAD through this GET method.
        return vcsRemoteRepository.downloadBranch(repoKey, request.getMethod(), null, null,
                userOrg, repo, branchName, properties, fileExt, filepath);
    }
}
