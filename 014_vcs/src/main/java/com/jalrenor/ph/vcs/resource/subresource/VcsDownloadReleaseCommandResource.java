/*
 * Serves a named release of a repository as an archive over GET. It passes the repository key,
 * owner, repository, release name, properties and extension straight to
 * VcsRemoteRepository.downloadRelease. The releaseName template uses .+, so names containing
 * slashes are accepted in one piece.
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

public class VcsDownloadReleaseCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsDownloadReleaseCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                             VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}/{releaseName: .+}")
    public Response downloadRelease(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                  @PathParam("repo") String repo, @PathParam("releaseName") String releaseName,
                                    @DefaultValue("") @QueryParam("properties") String properties,
                                    @DefaultValue("tar.gz") @QueryParam("ext") String fileExt) throws PackageException {
        // If the query omits them, ext falls back to tar.gz and properties to an empty string. The
        // release name is forwarded without any '!' splitting.
        return vcsRemoteRepository.downloadRelease(repoKey, request.getMethod(), userOrg, repo, releaseName, properties, fileExt);
    }
}
