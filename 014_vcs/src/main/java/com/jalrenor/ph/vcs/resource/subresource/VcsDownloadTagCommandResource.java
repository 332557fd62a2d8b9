/*
 * Serves a tagged state of a repository as an archive through a GET endpoint. The call is
 * delegated directly to VcsRemoteRepository.downloadTag. The tagName template uses .+, so tags
 * such as v1/rc reach the method as a single value.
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

public class VcsDownloadTagCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsDownloadTagCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                         VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}/{tagName: .+}")
    public Response downloadTag(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                @PathParam("repo") String repo, @PathParam("tagName") String tagName,
                                @DefaultValue("") @QueryParam("properties") String properties,
                                @DefaultValue("tar.gz") @QueryParam("ext") String fileExt) throws PackageException {
        // The ext value defaults to tar.gz and properties to an empty string. The tag name is
        // forwarded unsplit, so a '!' in it is passed on literally rather than read as a file
        // path.
        return vcsRemoteRepository.downloadTag(repoKey, request.getMethod(), userOrg, repo, tagName, properties, fileExt);
    }
}
