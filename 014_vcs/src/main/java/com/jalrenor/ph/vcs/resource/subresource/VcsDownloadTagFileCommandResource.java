/*
 * Serves one file taken from a tag's zip archive. It separates the in-archive path from the tag
 * segment at the last '!' and calls VcsRemoteRepository.downloadTagFile. No ext parameter is read,
 * because the archive format is fixed.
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

public class VcsDownloadTagFileCommandResource extends CommandSubResource<VcsPackageDiscriminator> {
    protected final VcsRemoteRepository vcsRemoteRepository;

    public VcsDownloadTagFileCommandResource(HttpServletRequest servletRequest, PackageHandlerService packageHandlerService, String rootCommand,
                                             VcsRemoteRepository vcsRemoteRepository) {
        super(servletRequest, packageHandlerService, rootCommand);
        this.vcsRemoteRepository = vcsRemoteRepository;
    }

    @GET
    @Path("{repoKey}/{userOrg}/{repo}/{tagName: .+}")
    public Response downloadTagFile(@PathParam("repoKey") String repoKey, @PathParam("userOrg") String userOrg,
                                    @PathParam("repo") String repo, @PathParam("tagName") String tagName,
                                    @DefaultValue("") @QueryParam("properties") String properties) throws PackageException {
        // The part after the last '!' is a path inside the tag archive
        String filepath = StringUtils.substringAfterLast(tagName, "!");
        // Example: v2.0!lib/util.js gives tag v2.0 and filepath lib/util.js. Without a '!', or
        // with only blank text after the last one, the tag name is left untouched, and the empty
        // or blank filepath is still forwarded.
        if (StringUtils.isNotBlank(filepath)) {
            tagName = StringUtils.substringBeforeLast(tagName, "!");
            log.debug("Using tag name '{}' with internal filepath '{}'", tagName, filepath);
        }

        // The archive type is hard-coded to zip, and the HTTP method of the current request is
        // passed along.
        return vcsRemoteRepository.downloadTagFile(repoKey, request.getMethod(), userOrg, repo, tagName, properties, "zip", filepath);
    }
}
