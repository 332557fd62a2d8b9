package com.jalrenor.ph.swift.resource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import java.util.Enumeration;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class SwiftResource extends PackageSubResource<SwiftRepository> {

    public SwiftResource(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    /**
     * POST https://registry-url/login
     * Login to the Swift Registry
     *
     * @return the response
     */
    @POST
    @Path("login")
    public Response login() {

        return Response.status(Response.Status.OK).build();
    }

    /**
     * GET https://registry.url/{scope}/{pkg-name}.json
     *
     * @param scope       the scope of the dependency
     * @param packageName the package name of the dependency
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("{scope}/{packageName}.json")
    public Response listPackageReleasesJson(@PathParam("scope") String scope,
                                            @PathParam("packageName") String packageName) throws PackageException {
        packageName = StringUtils.removeEnd(packageName, ".json");

        return listPackageReleases(scope, packageName);
    }

    /**
     * GET https://registry.url/{scope}/{pkg-name}
     * List Package Releases
     * Returns a list of published versions for the package
     *
     * @param scope       the scope of the package to retrieve
     * @param packageName the packageName of the package to retrieve
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("{scope}/{packageName}")
    public Response listPackageReleases(@PathParam("scope") String scope,
                                                      @PathParam("packageName") String packageName) throws PackageException {
        SwiftInfo swiftInfo = SwiftInfo.builder()
                .repoKey(repoKey)
                .scope(scope.toLowerCase())
                .packageName(packageName.toLowerCase())
                .build();

        return executeSwiftRequest("application/vnd.swift.registry.v1+json", MediaType.APPLICATION_JSON, repository.listPackageReleases(swiftInfo, request));
    }

    /**
     * GET https://registry.url/{scope}/{pkg-name}/{version}.json
     *
     * @param scope       the scope of the package to retrieve
     * @param packageName the packageName of the package to retrieve
     * @param version     the package version to retrieve
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("{scope}/{packageName}/{version}.json")
    public Response fetchPackageReleaseInfoJSON(@PathParam("scope") String scope,
                                                @PathParam("packageName") String packageName,
                                                @PathParam("version") String version) throws PackageException {

        version = StringUtils.removeEnd(version, ".json");
        return fetchPackageReleaseInfo(scope, packageName, version);
    }

    /**
     * GET https://registry.url/{scope}/{pkg-name}/{version}
     * Fetch Package Release Information
     * Returns a JSON object describing the package release.
     *
     * @param scope       the scope of the package to retrieve
     * @param packageName the packageName of the package to retrieve
     * @param version     the package version to retrieve
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("{scope}/{packageName}/{version}")
    public Response fetchPackageReleaseInfo(@PathParam("scope") String scope,
                                            @PathParam("packageName") String packageName,
                                            @PathParam("version") String version) throws PackageException {
        SwiftInfo swiftInfo = SwiftInfo.builder()
                .repoKey(repoKey)
                .scope(scope.toLowerCase())
                .packageName(packageName.toLowerCase())
                .version(version)
                .build();

        return executeSwiftRequest("application/vnd.swift.registry.v1+json", MediaType.APPLICATION_JSON, repository.fetchPackageReleaseInfo(swiftInfo, request));
    }

    /**
     * GET https://registry.url/{scope}/{pkg-name}/{version}/Package.swift
     * Returns a Swift text file containing the package manifest for the requested swift version.
     * The Content-Version header is returned with the api version (1) as its value.
     *
     * @param scope         the scope of the package to retrieve
     * @param packageName   the packageName of the package to retrieve
     * @param version       the package version to retrieve
     * @param swiftVersion swift-version query parameter, representing the version of the Swift tools
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("{scope}/{packageName}/{version}/Package.swift")
    public Response fetchPackageReleaseManifest(@PathParam("scope") String scope,
                                                @PathParam("packageName") String packageName,
                                                @PathParam("version") String version,
                                                @QueryParam("swift-version") String swiftVersion) throws PackageException {
        SwiftInfo swiftInfo = SwiftInfo.builder()
                .repoKey(repoKey)
                .scope(scope.toLowerCase())
                .packageName(packageName.toLowerCase())
                .version(version)
                .swiftVersion(swiftVersion)
                .build();

        return executeSwiftRequest("application/vnd.swift.registry.v1+swift", null, repository.fetchPackageReleaseManifest(swiftInfo, request));
    }

    /**
     * GET https://registry.url/{scope}/{pkg-name}/{version}.zip
     * Returns the zipped source archive of the package release.
     *
     * @param scope       the scope of the package to retrieve
     * @param packageName the packageName of the package to retrieve
     * @param version     the package version to retrieve
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Consumes({"application/vnd.swift.registry.v1+zip"})
    @Path("{scope}/{packageName}/{version}.zip")
    public Response fetchSourceArchive(@PathParam("scope") String scope,
                                       @PathParam("packageName") String packageName,
                                       @PathParam("version") String version) throws PackageException {
        SwiftInfo swiftInfo = SwiftInfo.builder()
                .repoKey(repoKey)
                .scope(scope.toLowerCase())
                .packageName(packageName.toLowerCase())
                .version(version)
                .build();

        return executeSwiftRequest("application/vnd.swift.registry.v1+zip", "application/zip", repository.fetchSourceArchive(swiftInfo, request));
    }

    /**
     * GET https://registry.url/{scope}/{pkg-name}/{pkg-name}-{version}.zip
     *
     * @param scope             the scope of the package to retrieve
     * @param packageName       the packageName of the package to retrieve
     * @param samePackageName   is the same as package to retrieve
     * @param version           the package version to retrieve
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Consumes({"application/vnd.swift.registry.v1+zip"})
    @Path("{scope}/{packageName}/{samePackageName}-{version}.zip")
    public Response fetchSourceArchiveFromReplication(
            @PathParam("scope") String scope,
            @PathParam("packageName") String packageName,
            @PathParam("samePackageName") String samePackageName,
            @PathParam("version") String version
    ) throws PackageException {
        if (samePackageName.equals(packageName)) {
            return fetchSourceArchive(scope, packageName, version);
        }

        String fullPackageName = samePackageName + "-" + version;
        if (!SwiftUtils.isSwiftPackageName(fullPackageName)) {
            return fetchSourceArchive(scope, packageName, fullPackageName);
        }
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity("\"" + packageName + "\"" + " and " + "\"" + samePackageName + "\"" + " are not identical")
                .build();
    }

    /**
     * GET https://registry.url/identifiers?url={url}
     * Returns a JSON object containing a collection of package identifiers for the given url.
     *
     * @param url the url to retrieve package identifiers for
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("identifiers")
    public Response lookupPackageIdentifiers(@QueryParam("url") String url) throws PackageException {
        log.debug("Request to lookup swift package by url {}", url);

        SwiftInfo swiftInfo = SwiftInfo.builder()
                .repoKey(repoKey)
                .swiftPackageUrl(url)
                .build();

        return executeSwiftRequest("application/vnd.swift.registry.v1+json", MediaType.APPLICATION_JSON, repository.lookupPackageIdentifiers(swiftInfo, request));
    }

    /**
     * GET https://registry.url/_external/{protocol}//{domain}/{path}
     *
     * @param protocol        the protocol of the package url, e.g. https
     * @param swiftPackageUrl the swift package url following the protocol: domain and path
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("_external/{protocol}/{swiftExternalUrl: .+}")
    public Response fetchExternalPackage(@PathParam("protocol") String protocol, @PathParam("swiftExternalUrl") String swiftPackageUrl) throws PackageException {
        log.debug("Request to fetch swift package by url {}", swiftPackageUrl);

        SwiftInfo swiftInfo = SwiftInfo.builder()
                .repoKey(repoKey)
                .protocol(protocol)
                .swiftPackageUrl(swiftPackageUrl)
                .build();

        return executeSwiftRequest(null, null, repository.fetchExternalSwiftPackage(swiftInfo, request));
    }

    /**
     * Retrieve package content from any directory prefix within the remote repository:
     * GET /{path}
     *
     * @param path the package content path
     * @return the response
     * @throws PackageException the package exception
     */
    @GET
    @Path("{path: .+}")
    public Response fetchPackageWithDirectoryPrefix(@PathParam("path") String path) throws PackageException {
        return executeSwiftRequest(null, null, repository.fetchPackageInSubDirectory(repoKey, path, request));
    }

    /**
     * PUT /{scope}/{package-name}/{version}
     * Publish package release
     *
     * @param scope               the scope of the package
     * @param packageName         the name of the package
     * @param version             the version of the package
     * @param formDataMultiPart   the form data multi part of request
     * @return the response
     * @throws PackageException the package exception
     */
    @PUT
    @Path("{scope}/{packageName}/{version}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response publishPackage(@PathParam("scope") String scope,
                                   @PathParam("packageName") String packageName,
                                   @PathParam("version") String version,
                                   FormDataMultiPart formDataMultiPart) throws PackageException {
        SwiftInfo swiftInfo = SwiftInfo.builder()
                .repoKey(repoKey)
                .scope(scope.toLowerCase())
                .packageName(packageName.toLowerCase())
                .version(version)
                .formDataMultiPart(formDataMultiPart)
                .build();

        return executeSwiftRequest(null, MediaType.APPLICATION_JSON, repository.publishPackage(swiftInfo));
    }

    /**
     * GET /
     * Get repository info
     *
     * @return an empty OK response
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response repoInfo() {
        return Response.ok().build();
    }

    /**
     * Execute swift request
     *
     * @param requiredAcceptHeader  the required accept header type
     * @param expectedContentType   the expected response entity type
     * @param response              the response
     * @return the execution result
     */
    private Response executeSwiftRequest(@Nullable String requiredAcceptHeader, @Nullable String expectedContentType, Response response) {
        if (requiredAcceptHeader != null && request != null && request.getHeaderNames() != null) {
            Enumeration<String> headerValues = request.getHeaders(HttpHeaders.ACCEPT);
            while (headerValues.hasMoreElements()) {
                String header = headerValues.nextElement();
                if (!header.contains(MediaType.WILDCARD) && !header.contains(requiredAcceptHeader)) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("Accept header value is not correct. Please use " + requiredAcceptHeader).build();
                }
            }
        }
        return createSwiftResponse(response, expectedContentType);
    }

    /**
     * Set the response header and return the swift response
     *
     * @param response           the response
     * @param expectedContentType the expected response entity type
     * @return the swift response
     */
    private Response createSwiftResponse(Response response, @Nullable String expectedContentType) {
        if (response == null) {
            return Response.status(404).build();
        }
        Response.ResponseBuilder responseBuilder = Response.fromResponse(response).header("Content-Version", "1");
        if (expectedContentType != null && response.getHeaderString(HttpHeaders.CONTENT_TYPE) == null) {
            responseBuilder.header(HttpHeaders.CONTENT_TYPE, expectedContentType);
        }
        return responseBuilder.build();
    }
}
