/*
 * Serves the CocoaPods CDN-style read endpoints for one repository key: the client-version YAML,
 * the all-pods-versions index text and a single version's podspec JSON. Each handler passes the
 * `repoKey` held by the `PackageSubResource` superclass, plus the three hash path segments where
 * the path has them, to the repository. It then wraps the result in a 200 OK response. Only the
 * metadata lookup also receives the current request.
 */
package com.jalrenor.ph.resource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.CocoaPodsCdnRepositoryIndex;
import com.jalrenor.ph.model.CocoaPodsClientVersion;
import com.jalrenor.ph.model.PodMetadata;
import com.jalrenor.ph.repository.CocoaPodsRepository;
import com.jalrenor.ph.util.CocoaPodsUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

public class CocoaPodsResource extends PackageSubResource<CocoaPodsRepository> {

    public CocoaPodsResource(CocoaPodsRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @GET
    @Path("/CocoaPods-version.yml")
    @Produces("text/yaml")
    public Response getCocoaPodsClientVersion() throws PackageException {
        CocoaPodsClientVersion clientVersions = repository.getCocoaPodsClientVersion(repoKey);
        // `clientVersionToString` returns an empty string when YAML serialization fails, so that
        // failure still yields a 200 response with an empty body.
        return Response.ok(CocoaPodsUtils.clientVersionToString(repoKey, clientVersions)).build();
    }

    @GET
    @Path("/all_pods_versions_{firstHash}_{secondHash}_{thirdHash}.txt")
    @Produces("text/plain")
    public Response getCocoaPodsRepositoryIndex(@PathParam(value = "firstHash") String firstHash, @PathParam(value = "secondHash") String secondHash, @PathParam(value = "thirdHash") String thirdHash) throws PackageException {
        CocoaPodsCdnRepositoryIndex indexRepository = repository.getCocoaPodsRepositoryIndex(repoKey, firstHash, secondHash, thirdHash);
        // The plain-text body is whatever the index object's `toString()` produces, so that method
        // fixes the wire format of the index file.
        return Response.ok(indexRepository.toString()).build();
    }

    @GET
    @Path("/Specs/{firstHash}/{secondHash}/{thirdHash}/{package}/{version}/{package2}.podspec.json")
    @Produces("application/json")
    public Response getCocoaPodsPackageMetadata(@PathParam(value = "firstHash") String firstHash, @PathParam(value = "secondHash") String secondHash, @PathParam(value = "thirdHash") String thirdHash, @PathParam(value = "package") String packageName, @PathParam(value = "version") String packageVersion) throws PackageException {
        // The trailing {package2} path segment is not bound to any parameter; only {package} is
        // used as the pod name.
        PodMetadata cocoaPodsPackageMetadata = repository.getCocoaPodsPackageMetadata(repoKey, firstHash, secondHash, thirdHash, packageName, packageVersion, request);

        // The `PodMetadata` object itself is the entity, so the JAX-RS JSON provider turns it into
        // the `application/json` body.
        return Response.ok(cocoaPodsPackageMetadata).build();
    }
}
