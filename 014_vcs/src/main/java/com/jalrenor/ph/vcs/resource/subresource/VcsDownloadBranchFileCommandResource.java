/*
 * Serves one file taken from a branch by peeling the in-archive path off the branch segment and
 * calling VcsRemoteRepository.downloadBranchFile. Unlike the branch archive resource, it reads no
 * ext parameter, and the archive format is fixed to zip. The branch template uses .+, so branch
 * names that contain slashes reach the method whole.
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

public class VcsDownloadBranchFileCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsDownloadBranchFileCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                            VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}/{branchName: .+}")
    public Response downloadBranchFile(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                   @PathParam("repo") String repo, @PathParam("branchName") String branchName,
                                   @DefaultValue("") @QueryParam("properties") String properties) throws PackageException {
        // The part after the last '!' is a path inside the branch archive
        String filepath = StringUtils.substringAfterLast(branchName, "!");
        // Only the last '!' splits the value. Example: release/1.0!src/Main.java gives branch
        // release/1.0 and path src/Main.java, while a!b!c gives branch a!b and path c. If there is
        // no '!', or only blank text after it, the branch is kept unchanged.
        if (StringUtils.isNotBlank(filepath)) {
            branchName = StringUtils.substringBeforeLast(branchName, "!");
            log.debug("Using branch name '{}' with internal filepath '{}'", branchName, filepath);
        }

        // The archive type is hard-coded to zip, and the request method is forwarded as received.
        return vcsRemoteRepository.downloadBranchFile(repoKey, request.getMethod(),
                userOrg, repo, branchName, properties, "zip", filepath);
    }
}
