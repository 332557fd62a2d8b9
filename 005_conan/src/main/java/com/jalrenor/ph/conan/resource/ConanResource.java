/*
 * Serves the Conan client protocol, v1 and v2 routes, for one repository of any type. Each read
 * route works out a storage path and an upstream route and passes both to resolve, which reads
 * stored files for a local repository, sends the same route to the remote's base URL for a remote
 * one, or tries the members of a virtual one. v1 routes carry no revisions, so they first look up
 * the latest recipe and package revision in the index files through latestRevision. Uploads go
 * straight to the repository object. Removals act only on local repositories: they check delete
 * permission, undeploy, and then update the metadata index as the system user.
 */
package com.jalrenor.ph.conan.resource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageForbiddenException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.conan.exceptions.UnAuthorizedWebAppException;
import com.jalrenor.ph.conan.indexer.ConanMetadataIndexer;
import com.jalrenor.ph.conan.indexer.packagesindex.ConanPackagesIndex;
import com.jalrenor.ph.conan.indexer.packagesindex.ConanPackagesIndexParser;
import com.jalrenor.ph.conan.indexer.properties.ConanInfoParser;
import com.jalrenor.ph.conan.indexer.properties.ConanPackageMetadata;
import com.jalrenor.ph.conan.indexer.revisionindex.model.v2.ConanRevisionParser;
import com.jalrenor.ph.conan.indexer.revisionindex.model.v2.ConanRevisionsList;
import com.jalrenor.ph.conan.model.ConanPackageModel;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.util.ConanPathUtils;
import com.jalrenor.ph.conan.util.ConanResourceUtils;
import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.util.EntityUtils;
import org.jfrog.common.JsonUtils;

import static com.jalrenor.ph.conan.util.ConanResourceUtils.jsonResponse;
import static com.jalrenor.ph.conan.resource.ConanResourceConstants.*;

/**
 * Uses the request, repository and log it inherits: baseUrl and authenticateUser read the request,
 * and the upload routes hand it to the repository.
 */
public class ConanResource extends PackageSubResource<ConanRepository>  {

    /**
     * Kept for two jobs besides giving the other services: the virtual traversal in resolve, and
     * building a ConanMetadataIndexer in remove.
     */
    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerSecurityService securityService;
    /**
     * Besides downloads, this service runs the HTTP requests to remote repositories and opens file
     * streams for conaninfo parsing.
     */
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerSearchService searchService;
    /**
     * @param repository     conan repository implementation
     * @param repoKey        The repository key used to access the repository via REST
     * @param request        for Origin context
     */
    public ConanResource(ConanRepository repository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(repository, repoKey, request);
        this.packageHandlerService = packageHandlerService;
        // The services are fetched once here into final fields, so every route of this instance
        // works with the same service objects.
        this.repositoryService = packageHandlerService.repositoryService();
        this.securityService = packageHandlerService.securityService();
        this.downloadService = packageHandlerService.downloadService();
        this.searchService = packageHandlerService.searchService();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response repoInfo() {
        // Answers an empty 200 for the repository root, with no permission check and no look at
        // the repository type.
        log.debug("conan repoInfo was called");
        return Response.ok().build();
    }

    // *********************************************** Conan V1 Routes ***********************************************

    //ping
    @GET
    @Path("{repoKey}/v1/ping")
    public Response handlePing(@PathParam(REPO_KEY) String repoKey) {
        // Answers without touching the repository. The capabilities header announces revision
        // support, which Conan clients read from the ping response.
        return Response.ok().header(SERVER_CAPABILITIES_HEADER, SERVER_CAPABILITIES).build();
    }

    //Search
    @GET
    @Path("{repoKey}/v1/conans/search")
    public Response searchV1(@PathParam(REPO_KEY) String repoKey, @QueryParam("q") String query) throws PackageException {
        // Shares searchRecipes with searchV2. The result is a sorted, duplicate-free set of
        // references under the "results" key.
        return jsonResponse(Map.of("results", searchRecipes(repoKey, query)));
    }

    //search params route
    @GET
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/search")
    public Response searchPackagesV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                     @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @QueryParam("q") String query) throws PackageException {
        // Passes a null recipe revision, so searchPackages uses the latest one. A remote
        // repository is asked on the v1 search route itself.
        return searchPackages(repoKey, packageName, version, user, channel, null, query,
                "v1/conans/" + String.join("/", packageName, version, user, channel) + "/search");
    }

    //recipe manifest v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/digest")
    public Response getRecipeManifestV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) throws PackageException {
        // Same lookup as download_urls, but narrowed to the manifest file; fileUrls answers not
        // found when the latest revision has no manifest.
        return recipeUrlsV1(repoKey, packageName, version, user, channel, "/digest", CONAN_MANIFEST);
    }

    //binary manifest v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/digest")
    public Response getBinaryManifestV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) throws PackageException {
        return binaryUrlsV1(repoKey, packageName, version, user, channel, id, "/digest", CONAN_MANIFEST);
    }

    //recipe snapshot v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE)
    public Response getRecipeSnapshotV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) throws PackageException {
        // The snapshot is taken of the export folder of the latest recipe revision. A remote
        // repository gets the v1 route verbatim, and its JSON body is passed through unchanged.
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        return resolve(repoKey, recipePath, key -> snapshot(key, ConanPathUtils.getExportPath(packageName, version, user, channel, latestRevision(key, recipePath))),
                key -> fromRemote(key, v1Route(packageName, version, user, channel), false));
    }

    //binary snapshot v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}")
    public Response getBinarySnapshotV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) throws PackageException {
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        return resolve(repoKey, recipePath, key -> {
            // Two index lookups are chained: the latest recipe revision, then the latest package
            // revision under that binary's folder. For example, with rRev "r1", id "abc" and
            // latest pRev "p2", the snapshot folder is recipePath/r1/PACKAGE/abc/p2.
            String packageFolder = String.join("/", recipePath, latestRevision(key, recipePath), ConanPathUtils.PACKAGE, id);
            return snapshot(key, packageFolder + "/" + latestRevision(key, packageFolder));
        }, key -> fromRemote(key, v1Route(packageName, version, user, channel) + "/" + PACKAGES + "/" + id, false));
    }

    //recipe download urls v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/download_urls")
    public Response getRecipeDownloadUrlsV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                            @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) throws PackageException {
        // Passing no file filter makes fileUrls return every file of the latest revision.
        return recipeUrlsV1(repoKey, packageName, version, user, channel, "/download_urls", null);
    }

    //binary download urls v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/download_urls")
    public Response getBinaryDownloadUrlsV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                            @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) throws PackageException {
        return binaryUrlsV1(repoKey, packageName, version, user, channel, id, "/download_urls", null);
    }

    //recipe upload urls v1
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/upload_urls")
    public Response getRecipeUploadUrlsV1(@PathParam(REPO_KEY) String repoKey, Map<String, Long> filesizes, @PathParam(PACKAGE_V1) String packageName,
                                          @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) throws PackageException {
        // v1 clients upload without revisions, so the URLs point at the v2 file upload routes
        // under revision V1_REVISION. Only the names in the body are used; the sizes are ignored.
        return uploadUrlsV1(filesizes, recipeRoute(packageName, version, user, channel) + "/" + REVISIONS + "/" + V1_REVISION + "/" + FILES);
    }

    //binary upload urls v1
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/upload_urls")
    public Response getBinaryUploadUrlsV1(@PathParam(REPO_KEY) String repoKey, Map<String, Long> filesizes, @PathParam(PACKAGE_V1) String packageName,
                                          @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) throws PackageException {
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        // The binary goes under the latest recipe revision only when a local repository already
        // has the recipe's index file; otherwise, including remote and virtual repositories, it
        // goes under V1_REVISION. For example, a local index whose latest is "ab12" gives
        // .../revisions/ab12/packages/{id}/revisions/0/files.
        String rRev = repositoryService.isLocalRepo(repoKey) && repositoryService.exists(repoKey, ConanPathUtils.getIndexFilePath(recipePath))
                ? latestRevision(repoKey, recipePath) : V1_REVISION;
        return uploadUrlsV1(filesizes, recipeRoute(packageName, version, user, channel) + "/" + REVISIONS + "/" + rRev + "/" + PACKAGES + "/" + id
                + "/" + REVISIONS + "/" + V1_REVISION + "/" + FILES);
    }

    /**
     * Removes the whole recipe folder, with every revision, and drops the reference from the
     * packages index.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE)
    public Response removeRecipeV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                   @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) throws PackageException {
        return removeRecipe(repoKey, packageName, version, user, channel);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/delete")
    public Response removePackagesV1(Map<String, List<String>> packageIds, @PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                    @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) throws PackageException {
        // Checked before the index lookup, so a remote or virtual repository gets NOT_IMPLEMENTED
        // rather than a not-found from latestRevision.
        assertLocal(repoKey);
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        // The folder that holds every binary of the latest recipe revision.
        String packagesFolder = String.join("/", recipePath, latestRevision(repoKey, recipePath), ConanPathUtils.PACKAGE);
        // The body is expected as {"package_ids": [...]}. A missing body or an empty list removes
        // the whole packages folder in one call.
        List<String> ids = packageIds == null ? null : packageIds.get("package_ids");
        if (ids == null || ids.isEmpty()) {
            return remove(repoKey, packagesFolder, null);
        }
        // Each id is removed on its own, with no index update. The first missing or forbidden id
        // throws and stops the loop, and the ids removed before it stay removed.
        for (String id : ids) {
            remove(repoKey, packagesFolder + "/" + id, null);
        }
        return Response.ok().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/remove_files")
    public Response removeRecipeFilesV1(Map<String, List<String>> files, @PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                        @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) throws PackageException {
        // The files are removed from the export folder of the latest recipe revision.
        assertLocal(repoKey);
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        return removeFiles(repoKey, ConanPathUtils.getExportPath(packageName, version, user, channel, latestRevision(repoKey, recipePath)), files);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/remove_files")
    public Response removePackageFilesV1( Map<String, List<String>> files, @PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                         @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) throws PackageException {
        assertLocal(repoKey);
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        // The binary's latest package revision is found first, and the files are removed inside
        // it.
        String packageFolder = String.join("/", recipePath, latestRevision(repoKey, recipePath), ConanPathUtils.PACKAGE, id);
        return removeFiles(repoKey, packageFolder + "/" + latestRevision(repoKey, packageFolder), files);
    }

    //CONAN USERS ROUTES

    //check user credentials
    @GET
    @Path("{repoKey}/{version: v1|v2}/users/check_credentials")
    public Response checkUserCredentials(@PathParam(REPO_KEY) String repoKey) {
        // An anonymous caller is refused with UnAuthorizedWebAppException; any other caller gets
        // its user name back as plain text.
        if (securityService.isAnonymous()) {
            throw new UnAuthorizedWebAppException();
        }
        return Response.ok(securityService.getCurrentUserName(), MediaType.TEXT_PLAIN_TYPE).build();
    }

    //authenticate
    @GET
    @Path("{repoKey}/{version: v1|v2}/users/authenticate")
    public Response authenticateUser(@PathParam(REPO_KEY) String repoKey) throws PackageException {
        // A missing header is null, and startsWithIgnoreCase returns false for it, so the request
        // is refused before decoding.
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (securityService.isAnonymous() || !StringUtils.startsWithIgnoreCase(authorization, BASIC_AUTH_PREFIX)) {
            throw new UnAuthorizedWebAppException();
        }
        // Base64 text that is not valid makes the JDK decoder throw IllegalArgumentException
        // before any login is tried.
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC_AUTH_PREFIX.length()).trim()), StandardCharsets.UTF_8);
        // The credentials are split at the first colon only, so a password may contain colons:
        // "u:pa:ss" logs in user "u" with password "pa:ss". The access token comes back as plain
        // text.
        String token = securityService.loginAndGenerateAccessTokenWithBasicAuth(
                StringUtils.substringBefore(credentials, ":"), StringUtils.substringAfter(credentials, ":"));
        return Response.ok(token, MediaType.TEXT_PLAIN_TYPE).build();
    }

    // *********************************************** Conan V2 Routes ***********************************************

    //get package file list according to full revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageFileListAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                                @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                                @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev) throws PackageException {
        // The storage folder is the package revision path, without the "revisions" segments that
        // the v2 route has.
        String folder = packageRevisionPath(packageName, version, username, channel, rRev, packageId, pRev);
        return resolve(repoKey, folder, key -> listFiles(key, folder),
                key -> fromRemote(key, packageRevisionRoute(packageName, version, username, channel, rRev, packageId, pRev) + "/" + FILES, false));
    }

    //get package file according to full revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES + "/{packageFilePath: .+}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageFileAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                            @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                            @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) throws PackageException {
        // Both branches download. For a local repository the path is the storage path; for a
        // remote one it is the client's own v2 route, which the download service fetches by.
        String path = packageRevisionPath(packageName, version, username, channel, rRev, packageId, pRev) + "/" + packageFilePath;
        String route = packageRevisionRoute(packageName, version, username, channel, rRev, packageId, pRev) + "/" + FILES + "/" + packageFilePath;
        return resolve(repoKey, path, key -> download(key, path), key -> download(key, route));
    }

    //is package file exists according to full revision
    @HEAD
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES + "/{packageFilePath: .+}")
    public Response isPackageFileExistsAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                                 @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                                 @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) throws PackageException {
        String path = packageRevisionPath(packageName, version, username, channel, rRev, packageId, pRev) + "/" + packageFilePath;
        String route = packageRevisionRoute(packageName, version, username, channel, rRev, packageId, pRev) + "/" + FILES + "/" + packageFilePath;
        // The remote branch sends a HEAD request, so the response carries an empty body and the
        // upstream status, or not-found on 404.
        return resolve(repoKey, path, key -> exists(key, path), key -> fromRemote(key, route, true));
    }

    //upload package file
    @PUT
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES + "/{packageFilePath: .+}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response uploadPackageFileV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                        @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                        @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
                                        InputStream stream, @Context HttpHeaders headers) throws PackageException {
        // No resolve here: handling a remote or virtual target is up to the repository's upload
        // method, which gets the full coordinates, the stream and the request headers.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .packageFilePath(packageFilePath)
                .build();
        // The raw request stream is passed on unread, so this method must not consume it first.
        return repository.uploadPackageFile(repoKey, packageModel, stream, request, headers);
    }

    //get recipe file list according to revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRecipeFileListAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                           @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                           @PathParam(R_REV) String rRev) throws PackageException {
        // Lists the export folder of the named recipe revision, with the same file filtering and
        // not-found rule as the snapshots.
        String folder = ConanPathUtils.getExportPath(packageName, version, username, channel, rRev);
        return resolve(repoKey, folder, key -> listFiles(key, folder),
                key -> fromRemote(key, recipeRoute(packageName, version, username, channel) + "/" + REVISIONS + "/" + rRev + "/" + FILES, false));
    }

    //is recipe files exists according to revision
    @HEAD
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES + "/{packageFilePath: .+}")
    public Response isRecipeFileExistsAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                            @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                            @PathParam(R_REV) String rRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) throws PackageException {
        // For a HEAD request the storage path and the upstream route are built the same way as for
        // the GET.
        String path = ConanPathUtils.getExportPath(packageName, version, username, channel, rRev) + "/" + packageFilePath;
        String route = recipeRoute(packageName, version, username, channel) + "/" + REVISIONS + "/" + rRev + "/" + FILES + "/" + packageFilePath;
        return resolve(repoKey, path, key -> exists(key, path), key -> fromRemote(key, route, true));
    }

    //get recipe file according to revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES + "/{packageFilePath: .+}")
    public Response getRecipeFileAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                       @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                       @PathParam(R_REV) String rRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) throws PackageException {
        // As with package files, a remote repository downloads by the v2 route and a local one by
        // the storage path.
        String path = ConanPathUtils.getExportPath(packageName, version, username, channel, rRev) + "/" + packageFilePath;
        String route = recipeRoute(packageName, version, username, channel) + "/" + REVISIONS + "/" + rRev + "/" + FILES + "/" + packageFilePath;
        return resolve(repoKey, path, key -> download(key, path), key -> download(key, route));
    }

    //upload recipe file according to revision
    @PUT
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES + "/{packageFilePath: .+}")
    public Response uploadRecipeFileV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                       @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                       @PathParam(R_REV) String rRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
                                       InputStream stream, @Context HttpHeaders headers) throws PackageException {
        // The model has no package id or package revision, so it describes a recipe file.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageFilePath(packageFilePath)
                .build();
        return repository.uploadRecipeFile(repoKey, packageModel, stream, request, headers);
    }

    //delete recipe according to revision
    @DELETE
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}")
    public Response removeRecipeAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                      @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                      @PathParam(R_REV) String rRev) throws PackageException {
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, username, channel);
        // After the revision folder is undeployed, that revision is dropped from the recipe-level
        // index file.
        return remove(repoKey, recipePath + "/" + rRev, indexer -> indexer.removeRevision(ConanPathUtils.getIndexFilePath(recipePath), rRev));
    }

    //delete recipe according to latest
    @DELETE
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}")
    public Response removeRecipeAccordingToLatestV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                    @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel) throws PackageException {
        // Same as the v1 recipe delete: every revision goes, and the reference leaves the packages
        // index.
        return removeRecipe(repoKey, packageName, version, username, channel);
    }

    //delete package according to full revision
    @DELETE
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}")
    public Response removePackageAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                           @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                           @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev) throws PackageException {
        // The parent of the package revision path is the binary's folder, whose index file lists
        // its package revisions; pRev is dropped from it.
        String path = packageRevisionPath(packageName, version, username, channel, rRev, packageId, pRev);
        return remove(repoKey, path, indexer -> indexer.removeRevision(ConanPathUtils.getIndexFilePath(PathUtils.getParent(path)), pRev));
    }

    //delete all packages according to revision
    @DELETE
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES )
    public Response removeAllPackagesAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                           @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                           @PathParam(R_REV) String rRev) throws PackageException {
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, username, channel);
        // Removes every binary of one recipe revision and passes no index update, so only stored
        // files change.
        return remove(repoKey, String.join("/", recipePath, rRev, ConanPathUtils.PACKAGE), null);
    }

    //search ref according to q
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + SEARCH)
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchV2(@PathParam(REPO_KEY) String repoKey, @QueryParam("q") String query) throws PackageException {
        // The same search as v1, so both protocol versions return the same references.
        return jsonResponse(Map.of("results", searchRecipes(repoKey, query)));
    }

    //search packages according to revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + SEARCH)
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchPackagesAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                        @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                        @PathParam(R_REV) String rRev, @QueryParam("q") String query) throws PackageException {
        // The remote route keeps the revision, so an upstream searches that exact recipe revision.
        return searchPackages(repoKey, packageName, version, username, channel, rRev, query,
                recipeRoute(packageName, version, username, channel) + "/" + REVISIONS + "/" + rRev + "/" + SEARCH);
    }

    //search packages according to header
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + SEARCH)
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchPackagesAccordingToHeaderV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                        @PathParam(VERSION) String version, @PathParam(USER) String username,
                                                        @PathParam(CHANNEL) String channel, @QueryParam("q") String query) throws PackageException {
        // Passing no revision makes searchPackages use the latest recipe revision.
        return searchPackages(repoKey, packageName, version, username, channel, null, query,
                recipeRoute(packageName, version, username, channel) + "/" + SEARCH);
    }

    //get all recipe revisions
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllRecipeRevisionsV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                            @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel) throws PackageException {
        // The recipe's index file is read and returned whole as the revisions JSON.
        String indexPath = ConanPathUtils.getIndexFilePath(ConanPathUtils.getRecipePath(packageName, version, username, channel));
        return resolve(repoKey, indexPath, key -> jsonResponse(readRevisions(key, indexPath)),
                key -> fromRemote(key, recipeRoute(packageName, version, username, channel) + "/" + REVISIONS, false));
    }

    //get all package revisions
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllPackageRevisionsV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                             @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                             @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId) throws PackageException {
        // Same as the recipe revisions route, but reads the index file of one binary folder under
        // a given recipe revision.
        String indexPath = ConanPathUtils.getIndexFilePath(packagePath(packageName, version, username, channel, rRev, packageId));
        return resolve(repoKey, indexPath, key -> jsonResponse(readRevisions(key, indexPath)),
                key -> fromRemote(key, packageRoute(packageName, version, username, channel, rRev, packageId) + "/" + REVISIONS, false));
    }

    //get recipe latest revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + LATEST)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRecipeLatestRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                              @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel) throws PackageException {
        String indexPath = ConanPathUtils.getIndexFilePath(ConanPathUtils.getRecipePath(packageName, version, username, channel));
        // The first element of the revisions set is taken as the latest, as latestRevision does;
        // readRevisions has already thrown if the set is empty.
        return resolve(repoKey, indexPath, key -> jsonResponse(readRevisions(key, indexPath).getRevisions().first()),
                key -> fromRemote(key, recipeRoute(packageName, version, username, channel) + "/" + LATEST, false));
    }

    //get package latest revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS +"/{rRev}/" + PACKAGES + "/{packageId}/" + LATEST)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageLatestRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                               @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                               @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId) throws PackageException {
        String indexPath = ConanPathUtils.getIndexFilePath(packagePath(packageName, version, username, channel, rRev, packageId));
        // Latest package revision of one binary, taken from the first element of that binary
        // folder's index.
        return resolve(repoKey, indexPath, key -> jsonResponse(readRevisions(key, indexPath).getRevisions().first()),
                key -> fromRemote(key, packageRoute(packageName, version, username, channel, rRev, packageId) + "/" + LATEST, false));
    }

    // *********************************************** Helpers ***********************************************

    /** Reads one repository: the stored files of a local one, the same route upstream for a remote one. */
    @FunctionalInterface
    private interface ConanRead {
        /**
         * Receives the key of the repository actually read, which inside a virtual traversal is a
         * member's key, not the one in the request.
         */
        Response read(String repoKey) throws PackageException;
    }

    /** Changes the index files after a removal. */
    @FunctionalInterface
    private interface ConanIndexUpdate {
        /**
         * Gets an indexer for the repository that was changed; remove runs it as the system user.
         */
        void update(ConanMetadataIndexer indexer) throws PackageException, IOException;
    }

    /**
     * Answers a read from a local or remote repository, or from the first repository of a virtual one that has it.
     */
    private Response resolve(String repoKey, String path, ConanRead local, ConanRead remote) throws PackageException {
        // A virtual repository is handed to the traversal, and each member is resolved again with
        // its own key. A member that is itself virtual recurses the same way.
        if (repositoryService.isVirtualRepo(repoKey)) {
            return packageHandlerService.virtualTraversal().<ConanRepository>getFirstFoundResponseFromVirtual(
                    new PackageDownloadContext(repoKey, path), repoKey, (repo, realRepo) -> resolve(realRepo.getKey(), path, local, remote));
        }
        // Any repository that is neither virtual nor remote is read as a local one.
        return repositoryService.isRemoteRepo(repoKey) ? remote.read(repoKey) : local.read(repoKey);
    }

    private Response fromRemote(String repoKey, String route, boolean head) throws PackageException {
        // Trailing slashes on the remote base URL are stripped before adding one, so "base/" plus
        // "v2/conans/search" gives "base/v2/conans/search", never a double slash.
        String url = StringUtils.removeEnd(repositoryService.getRemoteBaseUrl(repoKey), "/") + "/" + route;
        // Try-with-resources closes the upstream response once its body has been copied into
        // memory.
        try (CloseableHttpResponse response = downloadService.executeRemoteHttpRequest(repoKey, head ? new HttpHead(url) : new HttpGet(url))) {
            int status = response.getStatusLine().getStatusCode();
            // Only an upstream 404 becomes a PackageNotFoundException; every other status, errors
            // included, is passed back to the client with its body.
            if (status == Response.Status.NOT_FOUND.getStatusCode()) {
                throw new PackageNotFoundException("Not found: " + route);
            }
            // A response without an entity, such as a HEAD reply, yields an empty byte array,
            // never null.
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            // The body stays a byte array, which searchRecipes and localUrls cast back and parse.
            // The type is set to JSON whatever the upstream sent.
            return Response.status(status).entity(body).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (IOException e) {
            // A network or read failure becomes a 502 for the client.
            throw new PackageException(Response.Status.BAD_GATEWAY.getStatusCode(), "Failed to reach the remote repository", e.getMessage(), e);
        }
    }

    private Response download(String repoKey, String path) throws PackageException {
        assertCanRead(repoKey, path);
        // Permission is checked on the path before the download service is called.
        return downloadService.download(new PackageDownloadContext(repoKey, path));
    }

    private Response exists(String repoKey, String path) throws PackageException {
        assertCanRead(repoKey, path);
        // A missing path becomes not-found, and the body stays empty on success.
        if (!repositoryService.exists(repoKey, path)) {
            throw new PackageNotFoundException("Not found: " + path);
        }
        return Response.ok().build();
    }

    private Response listFiles(String repoKey, String folder) throws PackageException {
        // Each file maps to an empty object, as in {"files": {"conanfile.py": {}}}; the TreeMap
        // sorts the names.
        Map<String, Map<String, String>> files = new TreeMap<>();
        files(repoKey, folder).keySet().forEach(name -> files.put(name, Map.of()));
        return jsonResponse(Map.of(FILES, files));
    }

    /**
     * The v1 snapshot of a folder: its file names and their md5 checksums.
     */
    private Response snapshot(String repoKey, String folder) throws PackageException {
        Map<String, String> md5s = new TreeMap<>();
        // Each name maps to its md5 as the search service reports it, sorted by name.
        files(repoKey, folder).forEach((name, artifact) -> md5s.put(name, artifact.getMd5()));
        return jsonResponse(md5s);
    }

    /** The files of a revision folder by their path in it, without the index's own files. */
    private Map<String, PackageArtifact> files(String repoKey, String folder) throws PackageException {
        // Read permission is checked on the folder only, not on each file.
        assertCanRead(repoKey, folder);
        Map<String, PackageArtifact> files = new TreeMap<>();
        // Only files strictly inside the folder are kept, with the folder and its slash stripped
        // from the key; Conan metadata files are skipped. For example, folder "a/b" and file
        // "a/b/x/y.txt" give key "x/y.txt", so nested files keep their subpath.
        searchService.findArtifactsChildren(repoKey, folder)
                .filter(artifact -> artifact.isFile() && artifact.getPath().startsWith(folder + "/") && !ConanPathUtils.isConanMetadata(artifact.getPath()))
                .forEach(artifact -> files.put(artifact.getPath().substring(folder.length() + 1), artifact));
        // A folder that is missing, or holds only metadata, is reported as not found, so callers
        // never get an empty map.
        if (files.isEmpty()) {
            throw new PackageNotFoundException("Not found: " + folder);
        }
        return files;
    }

    private ConanRevisionsList readRevisions(String repoKey, String indexPath) throws PackageException {
        assertCanRead(repoKey, indexPath);
        // A missing or unreadable index gives null here, and an index with no revisions is treated
        // the same, so first() is never called on an empty set.
        ConanRevisionsList revisions = ConanRevisionParser.readFromIndexJson(repositoryService, downloadService, repoKey, indexPath);
        if (revisions == null || revisions.getRevisions().isEmpty()) {
            throw new PackageNotFoundException("Not found: " + indexPath);
        }
        return revisions;
    }

    /** The latest revision under a recipe folder (user/name/version/channel) or a package folder (.../package/{id}). */
    private String latestRevision(String repoKey, String folder) throws PackageException {
        // Depends on the first revision in the index's order being the latest.
        return readRevisions(repoKey, ConanPathUtils.getIndexFilePath(folder)).getRevisions().first().getRevision();
    }

    private void assertCanRead(String repoKey, String path) throws PackageException {
        // A refusal throws, so the callers go on only when the current user may read the path.
        if (!securityService.canRead(repoKey, path)) {
            throw new PackageForbiddenException("Forbidden: " + path);
        }
    }

    private Set<String> searchRecipes(String repoKey, String query) throws PackageException {
        // The TreeSet sorts the references and merges duplicates found in more than one member.
        Set<String> results = new TreeSet<>();
        if (repositoryService.isVirtualRepo(repoKey)) {
            // Each member is searched on its own; a member that fails with a PackageException is
            // logged at debug and skipped, so the others still answer. A nested virtual member
            // recurses.
            for (PackageRepo subRepo : repositoryService.getSubRepositories(repoKey, request)) {
                try {
                    results.addAll(searchRecipes(subRepo.getKey(), query));
                } catch (PackageException e) {
                    log.debug("Conan search in {} failed: {}", subRepo.getKey(), e.getMessage());
                }
            }
        } else if (repositoryService.isRemoteRepo(repoKey)) {
            // A remote repository is always asked on its v2 search route, whichever version the
            // client called, with the query URL-encoded.
            Response response = fromRemote(repoKey, V2_CONANS_ROOT + SEARCH + queryParam(query), false);
            // The upstream body is parsed as {"results": [...]}; a missing key adds nothing.
            Map<String, List<String>> remoteResults = JsonUtils.getInstance().readValue(
                    new String((byte[]) response.getEntity(), StandardCharsets.UTF_8), new TypeReference<Map<String, List<String>>>() {});
            results.addAll(remoteResults.getOrDefault("results", List.of()));
        } else {
            // The packages index is read as the system user, so the search does not depend on read
            // access to the index file. A missing index gives null and no results.
            ConanPackagesIndex index = securityService.callAsSystem(() -> repositoryService.exists(repoKey, ConanPathUtils.PACKAGES_INDEX_FILE)
                    ? ConanPackagesIndexParser.readPackagesRefIndex(repoKey, downloadService) : null);
            // Each indexed reference must match the query and be readable by the current user at
            // its recipe path, so unreadable recipes are left out. Matching references are
            // returned in client form.
            for (String reference : index == null || index.getPackages() == null ? Set.<String>of() : index.getPackages()) {
                if (ConanResourceUtils.matchesSearchQuery(reference, query)
                        && securityService.canRead(repoKey, ConanResourceUtils.getRecipePathByReference(reference))) {
                    results.add(ConanResourceUtils.toClientReference(reference));
                }
            }
        }
        return results;
    }

    /** The binaries of a recipe revision (the latest if rRev is null) by package id, as their latest conaninfo.txt reads. */
    private Response searchPackages(String repoKey, String packageName, String version, String user, String channel, @Nullable String rRev,
                                    String query, String route) throws PackageException {
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        return resolve(repoKey, recipePath, key -> {
            // With no revision given, the latest recipe revision comes from the recipe's index.
            String revisionPath = recipePath + "/" + (rRev != null ? rRev : latestRevision(key, recipePath));
            assertCanRead(key, revisionPath);
            // Ends with not-found when the named or indexed revision folder is not stored.
            if (!repositoryService.exists(key, revisionPath)) {
                throw new PackageNotFoundException("Not found: " + revisionPath);
            }
            String packagesFolder = revisionPath + "/" + ConanPathUtils.PACKAGE;
            // Binary ids are taken from the conaninfo files under the packages folder: the first
            // segment after it. For example, "packages-folder/abc/p1/conaninfo.txt" gives "abc".
            // The TreeSet merges several package revisions of the same id and sorts the ids.
            Set<String> ids = searchService.findArtifactsChildrenWithName(key, packagesFolder, ConanPathUtils.CONANINFO)
                    .map(artifact -> StringUtils.substringBefore(StringUtils.removeStart(artifact.getPath(), packagesFolder + "/"), "/"))
                    .collect(Collectors.toCollection(TreeSet::new));
            Map<String, Map<String, Object>> packages = new TreeMap<>();
            for (String id : ids) {
                String packageFolder = packagesFolder + "/" + id;
                // A binary folder without its own index file is skipped, since its latest revision
                // cannot be found.
                if (!repositoryService.exists(key, ConanPathUtils.getIndexFilePath(packageFolder))) {
                    continue;
                }
                // Only the conaninfo of the binary's latest package revision is read and matched.
                String infoPath = packageFolder + "/" + latestRevision(key, packageFolder) + "/" + ConanPathUtils.CONANINFO;
                try (InputStream stream = downloadService.getStream(key, infoPath)) {
                    ConanPackageMetadata metadata = ConanInfoParser.parseMetadata(IOUtils.toString(stream, StandardCharsets.UTF_8));
                    if (ConanResourceUtils.matchesPackageQuery(metadata, query)) {
                        // The metadata is turned into a generic map by a JSON round trip. Settings
                        // and options are then replaced by name-to-value objects built from their
                        // pairs.
                        Map<String, Object> binary = JsonUtils.getInstance().readValue(JsonUtils.getInstance().valueToString(metadata, false),
                                new TypeReference<Map<String, Object>>() {});
                        binary.put("settings", toObject(metadata.getSettings()));
                        binary.put("options", toObject(metadata.getOptions()));
                        packages.put(id, binary);
                    }
                } catch (IOException e) {
                    // A read failure fails the whole search with 500 and does not just skip that
                    // binary.
                    throw new PackageException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Failed to read " + infoPath, e.getMessage(), e);
                }
            }
            return jsonResponse(packages);
        }, key -> fromRemote(key, route + queryParam(query), false));
    }

    /** Name-value pairs as the JSON object a client reads. */
    private static Map<String, String> toObject(@Nullable List<ConanPackageMetadata.Pair> pairs) {
        // LinkedHashMap keeps the pairs in their given order; on a repeated name the later value
        // wins, and null gives an empty object.
        Map<String, String> object = new LinkedHashMap<>();
        if (pairs != null) {
            pairs.forEach(pair -> object.put(pair.getKey(), pair.getValue()));
        }
        return object;
    }

    private Response recipeUrlsV1(String repoKey, String packageName, String version, String user, String channel, String v1Suffix,
                                  @Nullable String onlyFile) throws PackageException {
        // The storage path of the recipe is what a virtual traversal looks up.
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        return resolve(repoKey, recipePath, key -> {
            // The URLs point at this server's v2 files route for the latest revision, so the
            // client downloads through revision-aware routes.
            String rRev = latestRevision(key, recipePath);
            return jsonResponse(fileUrls(key, ConanPathUtils.getExportPath(packageName, version, user, channel, rRev),
                    recipeRoute(packageName, version, user, channel) + "/" + REVISIONS + "/" + rRev + "/" + FILES, onlyFile));
        }, key -> localUrls(fromRemote(key, v1Route(packageName, version, user, channel) + v1Suffix, false)));
    }

    private Response binaryUrlsV1(String repoKey, String packageName, String version, String user, String channel, String id, String v1Suffix,
                                  @Nullable String onlyFile) throws PackageException {
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        return resolve(repoKey, recipePath, key -> {
            // Two index lookups: the latest recipe revision, then the latest package revision of
            // binary id under it.
            String rRev = latestRevision(key, recipePath);
            String packageFolder = packagePath(packageName, version, user, channel, rRev, id);
            String pRev = latestRevision(key, packageFolder);
            // The files route is the one under the resolved package revision.
            return jsonResponse(fileUrls(key, packageFolder + "/" + pRev,
                    packageRevisionRoute(packageName, version, user, channel, rRev, id, pRev) + "/" + FILES, onlyFile));
        }, key -> localUrls(fromRemote(key, v1Route(packageName, version, user, channel) + "/" + PACKAGES + "/" + id + v1Suffix, false)));
    }

    /** File name to the URL of this server's v2 route that downloads it; only onlyFile when given. */
    private Map<String, String> fileUrls(String repoKey, String folder, String filesRoute, @Nullable String onlyFile) throws PackageException {
        Map<String, String> urls = new TreeMap<>();
        // files() throws when the folder has no files, so with no filter the map below cannot end
        // up empty.
        for (String name : files(repoKey, folder).keySet()) {
            if (onlyFile == null || onlyFile.equals(name)) {
                // For example, baseUrl ".../repo" and route
                // "v2/conans/pkg/1.0/u/c/revisions/r1/files" give
                // ".../repo/v2/conans/pkg/1.0/u/c/revisions/r1/files/conanfile.py".
                urls.put(name, baseUrl() + "/" + filesRoute + "/" + name);
            }
        }
        // Empty only when a file filter was given and that file is not in the folder.
        if (urls.isEmpty()) {
            throw new PackageNotFoundException("Not found: " + folder + "/" + onlyFile);
        }
        return urls;
    }

    /** An upstream's file name to URL answer, each URL moved to the same v2 route on this repository. */
    private Response localUrls(Response upstream) {
        // The upstream body is read as a file-name to URL map, sorted by name.
        Map<String, String> urls = JsonUtils.getInstance().readValue(new String((byte[]) upstream.getEntity(), StandardCharsets.UTF_8),
                new TypeReference<TreeMap<String, String>>() {});
        // Everything after the first "/v2/conans/" in the upstream URL is kept and put after this
        // repository's base, so the client downloads through this server. A URL without that
        // segment becomes just baseUrl plus "/v2/conans/".
        urls.replaceAll((name, url) -> baseUrl() + "/" + V2_CONANS_ROOT + StringUtils.substringAfter(url, "/" + V2_CONANS_ROOT));
        return jsonResponse(urls);
    }

    /**
     * A null body gives an empty map. Each file name gets the upload URL of filesRoute plus its
     * name.
     */
    private Response uploadUrlsV1(Map<String, Long> filesizes, String filesRoute) {
        Map<String, String> urls = new TreeMap<>();
        if (filesizes != null) {
            filesizes.keySet().forEach(name -> urls.put(name, baseUrl() + "/" + filesRoute + "/" + name));
        }
        return jsonResponse(urls);
    }

    /** This repository's URL as the client called it: the request URL up to its v1 route. */
    private String baseUrl() {
        // Cuts at the first "/v1/", so ".../repo/v1/conans/pkg/1.0/u/c/download_urls" gives
        // ".../repo". Only v1 routes call it; a URL without "/v1/" would come back whole.
        return StringUtils.substringBefore(request.getRequestURL().toString(), "/v1/");
    }

    private Response removeRecipe(String repoKey, String packageName, String version, String user, String channel) throws PackageException {
        // The whole recipe folder is removed, and the reference, in its v1 form, leaves the
        // packages index.
        String recipePath = ConanPathUtils.getRecipePath(packageName, version, user, channel);
        return remove(repoKey, recipePath, indexer -> indexer.removePackagesRef(ConanPathUtils.getRecipeReferenceV1(recipePath)));
    }

    private Response removeFiles(String repoKey, String folder, Map<String, List<String>> files) throws PackageException {
        // The body is expected as {"files": [...]}; a missing body or empty list is a 400.
        List<String> names = files == null ? null : files.get(FILES);
        if (names == null || names.isEmpty()) {
            throw new PackageException(Response.Status.BAD_REQUEST.getStatusCode(), "No files to remove", "No files to remove");
        }
        // The names are removed one by one with no index update; the first failure stops the loop,
        // and files removed before it stay removed.
        for (String name : names) {
            remove(repoKey, folder + "/" + name, null);
        }
        return Response.ok().build();
    }

    /** Undeploys a file or folder of a local repository, then lets the indexer drop what it held of it. */
    private Response remove(String repoKey, String path, @Nullable ConanIndexUpdate indexUpdate) throws PackageException {
        // The checks run in order: local repository, delete permission, existence. So a remote key
        // gets NOT_IMPLEMENTED before any permission answer.
        assertLocal(repoKey);
        if (!securityService.canDelete(repoKey, path)) {
            throw new PackageForbiddenException("Forbidden: " + path);
        }
        if (!repositoryService.exists(repoKey, path)) {
            throw new PackageNotFoundException("Not found: " + path);
        }
        // The index update runs only after the undeploy has returned.
        repositoryService.undeployArtifact(repoKey, path);
        if (indexUpdate != null) {
            // The index update runs as the system user, so the caller's own read or write access
            // to index files does not matter.
            securityService.callAsSystem(() -> {
                indexUpdate.update(new ConanMetadataIndexer(repoKey, packageHandlerService));
                return null;
            });
        }
        return Response.ok().build();
    }

    private void assertLocal(String repoKey) throws PackageException {
        if (!repositoryService.isLocalRepo(repoKey)) {
            // Answers 501 with the same text as message and detail.
            throw new PackageException(Response.Status.NOT_IMPLEMENTED.getStatusCode(), REMOVE_NOT_SUPPORTED, REMOVE_NOT_SUPPORTED);
        }
    }

    private static String queryParam(@Nullable String query) {
        // A null query adds nothing; otherwise it is form-encoded, so "os=Linux" becomes
        // "?q=os%3DLinux".
        return query == null ? "" : "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }

    private static String recipeRoute(String packageName, String version, String user, String channel) {
        // For example, "zlib", "1.2", "_", "_" give "v2/conans/zlib/1.2/_/_".
        return V2_CONANS_ROOT + String.join("/", packageName, version, user, channel);
    }

    private static String v1Route(String packageName, String version, String user, String channel) {
        // The v1 counterpart of recipeRoute, used only to reach an upstream.
        return "v1/conans/" + String.join("/", packageName, version, user, channel);
    }

    private static String packageRoute(String packageName, String version, String user, String channel, String rRev, String packageId) {
        // Adds "revisions/{rRev}/packages/{packageId}" to the recipe route.
        return String.join("/", recipeRoute(packageName, version, user, channel), REVISIONS, rRev, PACKAGES, packageId);
    }

    private static String packageRevisionRoute(String packageName, String version, String user, String channel, String rRev, String packageId,
                                               String pRev) {
        // Adds "revisions/{pRev}" to the package route, giving the prefix for the files routes.
        return String.join("/", packageRoute(packageName, version, user, channel, rRev, packageId), REVISIONS, pRev);
    }

    private static String packagePath(String packageName, String version, String user, String channel, String rRev, String packageId) {
        // The storage layout has no "revisions" segments: recipe path, rRev, the package folder
        // name, then the id.
        return String.join("/", ConanPathUtils.getRecipePath(packageName, version, user, channel), rRev, ConanPathUtils.PACKAGE, packageId);
    }

    private static String packageRevisionPath(String packageName, String version, String user, String channel, String rRev, String packageId,
                                              String pRev) {
        // The package revision folder sits directly inside the binary's folder.
        return packagePath(packageName, version, user, channel, rRev, packageId) + "/" + pRev;
    }
}
