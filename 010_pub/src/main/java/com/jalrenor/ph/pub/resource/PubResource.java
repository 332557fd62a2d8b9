/*
 * JAX-RS sub-resource that maps the pub HTTP API onto a PubRepository. Each endpoint passes its
 * path parameters, plus the repository key and request held by the base class, to the matching
 * repository method and returns that Response unchanged. Local, remote or virtual behavior
 * therefore depends only on which repository was injected.
 */
package com.jalrenor.ph.pub.resource;

import com.jalrenor.ph.pub.repository.PubRepository;
import com.jalrenor.ph.resource.PackageSubResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class PubResource extends PackageSubResource<PubRepository> {

    public PubResource(PubRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @GET
    @Path("api/packages/{packageName}/versions/{version}")
    public Response inspectVersion(@PathParam("packageName") String packageName, @PathParam("version") String version) {
        // Both path parameters go on as given; version is not parsed or checked here.
        return repository.inspectVersion(packageName, version, repoKey, request);
    }

    @GET
    @Path("api/packages/{packageName}")
    public Response listAllVersions(@PathParam("packageName") String packageName) {
        log.debug("List of all PUB packages request for package name: {}", packageName);
        return repository.listAllVersions(repoKey, packageName, request);
    }

    /**
     * The literal .tar.gz suffix splits the last segment: packages/http/versions/1.2.0.tar.gz
     * yields packageName http and version 1.2.0.
     */
    @GET
    @Path("packages/{packageName}/versions/{version}.tar.gz")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download(@PathParam("packageName") String packageName,
                             @PathParam("version") String version) {
        log.debug("Download PUB request for package name: {}, version: {}", packageName, version);
        return repository.download(packageName, version, repoKey, request);
    }

    /**
     * This GET opens a publish, which continues with the POST to deploy and the GET to
     * finalizeDeployment. The repository decides what each step does, and the remote one refuses
     * all three.
     */
    @GET
    @Path("api/packages/versions/new")
    public Response getUrlDeployment() {
        log.debug("Start deploy process by an attempt getting the multi-part url");
        return repository.getUrlDeployment(repoKey);
    }

    @POST
    @Path("deploy")
    public Response deploy() {
        log.debug("Deploy pub package");
        return repository.deploy(repoKey, request);
    }

    @GET
    @Path("finalizeDeployment")
    public Response finalizeDeployment() {
        log.debug("Finalize deploy message for pub package");
        return repository.finalizeDeployment(repoKey);
    }
}
