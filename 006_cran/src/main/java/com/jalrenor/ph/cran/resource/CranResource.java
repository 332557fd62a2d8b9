/*
 * JAX-RS sub-resource exposing the CRAN endpoints of one repository key. POST to sources or
 * binaries streams the request body into the repository's deploy methods, and GET move-archives
 * asks the repository to move archives. Each method only logs and delegates, so the outcome
 * depends on which CranRepository was injected; a virtual one, for example, refuses to move
 * archives.
 */
package com.jalrenor.ph.cran.resource;

import com.jalrenor.ph.cran.repository.CranRepository;
import com.jalrenor.ph.resource.PackageSubResource;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public class CranResource extends PackageSubResource<CranRepository> {

    public CranResource(CranRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @POST
    @Path("sources")
    public Response deploySource(InputStream inputStream) {
        log.debug("Deploy request for cran source package");
        return repository.deploySource(repoKey, inputStream);
    }

    /**
     * distribution and rVersion come from query parameters; a missing parameter arrives as null
     * and is passed through unchanged.
     */
    @POST
    @Path("binaries")
    public Response deployBinary(@QueryParam(CranResourceConstants.DISTRIBUTION) String distribution,
                                 @QueryParam(CranResourceConstants.R_VERSION) String rVersion, InputStream inputStream) {
        log.debug("Deploy request for cran binary package, distribution:{}, rVersion:{}", distribution, rVersion);
        return repository.deployBinary(repoKey, distribution, rVersion, inputStream);
    }

    @GET
    @Path("move-archives")
    public Response archiveVersionMover() {
        log.debug("Move archive from version directory to parent directory for repoKey: {}", repoKey);
        return repository.moveArchives(repoKey);
    }
}
