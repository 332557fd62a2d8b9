/*
 * Exposes a VCS repository as a JAX-RS sub-resource. A GET on any path goes to the repository's
 * downloadFile with the repoKey from the constructor. A GET on a bare key answers 200 with no
 * body. The repository and key are read from fields inherited from PackageSubResource.
 */
package com.jalrenor.ph.vcs.resource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.vcs.repository.VcsRepository;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class VcsResource extends PackageSubResource<VcsRepository> {

    /**
     * Marked for JAX-RS context injection; it is separate from the request given to the
     * constructor and is not read in this class.
     */
    @Context
    HttpServletRequest httpRequest;

    public VcsResource(VcsRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @GET
    @Path("{filepath: .+}")
    public Response downloadFile(@PathParam("filepath") String filepath) throws PackageException {
        return repository.downloadFile(repoKey,filepath);
    }

    @GET
    @Path("{repoKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo(@PathParam("repoKey") String repoKey) {
        log.debug("Responding with OK for root repo GET request");
        return Response.ok().build();
    }
}
