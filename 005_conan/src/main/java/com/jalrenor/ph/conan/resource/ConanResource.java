package com.jalrenor.ph.conan.resource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.conan.model.ConanPackageModel;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static com.jalrenor.ph.conan.resource.ConanResourceConstants.*;

public class ConanResource extends PackageSubResource<ConanRepository>  {

    private final PackageHandlerService packageHandlerService;
    /**
     * @param repository     conan repository implementation
     * @param repoKey        The repository key used to access the repository via REST
     * @param request        for Origin context
     */
    public ConanResource(ConanRepository repository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(repository, repoKey, request);
        this.packageHandlerService = packageHandlerService;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response repoInfo() {
        log.debug("conan repoInfo was called");
        return Response.ok().build();
    }

    // *********************************************** Conan V1 Routes ***********************************************

    //ping
    @GET
    @Path("{repoKey}/v1/ping")
    public Response handlePing(@PathParam(REPO_KEY) String repoKey) {
        return null;
    }

    //Search
    @GET
    @Path("{repoKey}/v1/conans/search")
    public Response searchV1(@PathParam(REPO_KEY) String repoKey, @QueryParam("q") String query) {
        return null;
    }

    //search params route
    @GET
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/search")
    public Response searchPackagesV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                     @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @QueryParam("q") String query) {
        return null;
    }

    //recipe manifest v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/digest")
    public Response getRecipeManifestV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) {
        return null;
    }

    //binary manifest v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/digest")
    public Response getBinaryManifestV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) {
        return null;
    }

    //recipe snapshot v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE)
    public Response getRecipeSnapshotV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) {
        return null;
    }

    //binary snapshot v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}")
    public Response getBinarySnapshotV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                        @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) {
        return null;
    }

    //recipe download urls v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/download_urls")
    public Response getRecipeDownloadUrlsV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                            @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) {
        return null;
    }

    //binary download urls v1
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/download_urls")
    public Response getBinaryDownloadUrlsV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName, @PathParam(VERSION) String version,
                                            @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) {
        return null;
    }

    //recipe upload urls v1
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/upload_urls")
    public Response getRecipeUploadUrlsV1(@PathParam(REPO_KEY) String repoKey, Map<String, Long> filesizes, @PathParam(PACKAGE_V1) String packageName,
                                          @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) {
        return null;
    }

    //binary upload urls v1
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/upload_urls")
    public Response getBinaryUploadUrlsV1(@PathParam(REPO_KEY) String repoKey, Map<String, Long> filesizes, @PathParam(PACKAGE_V1) String packageName,
                                          @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) {
        return null;
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE)
    public Response removeRecipeV1(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                   @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) {
        return null;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/delete")
    public Response removePackagesV1(Map<String, List<String>> packageIds, @PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                    @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) {
        return null;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/remove_files")
    public Response removeRecipeFilesV1(Map<String, List<String>> files, @PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                        @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel) {
        return null;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}/v1/conans/" + PACKAGE_ROUTE + "/packages/{id: .+}/remove_files")
    public Response removePackageFilesV1( Map<String, List<String>> files, @PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_V1) String packageName,
                                         @PathParam(VERSION) String version, @PathParam(USER_V1) String user, @PathParam(CHANNEL) String channel, @PathParam("id") String id) {
        return null;
    }

    //CONAN USERS ROUTES

    //check user credentials
    @GET
    @Path("{repoKey}/{version: v1|v2}/users/check_credentials")
    public Response checkUserCredentials(@PathParam(REPO_KEY) String repoKey) {
        return null;
    }

    //authenticate
    @GET
    @Path("{repoKey}/{version: v1|v2}/users/authenticate")
    public Response authenticateUser(@PathParam(REPO_KEY) String repoKey) {
        return null;
    }

    // *********************************************** Conan V2 Routes ***********************************************

    //get package file list according to full revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageFileListAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                                @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                                @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev) {
        return null;
    }

    //get package file according to full revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES + "/{packageFilePath: .+}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageFileAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                            @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                            @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        return null;
    }

    //is package file exists according to full revision
    @HEAD
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES + "/{packageFilePath: .+}")
    public Response isPackageFileExistsAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                                 @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                                 @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        return null;
    }

    //upload package file
    @PUT
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}/" + FILES + "/{packageFilePath: .+}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response uploadPackageFileV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                        @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                        @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
                                        InputStream stream, HttpHeaders headers) throws PackageException {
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
        return repository.uploadPackageFile(repoKey, packageModel, stream, request, headers);
    }

    //get recipe file list according to revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRecipeFileListAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                           @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                           @PathParam(R_REV) String rRev) {
        return null;
    }

    //is recipe files exists according to revision
    @HEAD
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES + "/{packageFilePath: .+}")
    public Response isRecipeFileExistsAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                            @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                            @PathParam(R_REV) String rRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        return null;
    }

    //get recipe file according to revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES + "/{packageFilePath: .+}")
    public Response getRecipeFileAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                       @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                       @PathParam(R_REV) String rRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        return null;
    }

    //upload recipe file according to revision
    @PUT
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + FILES + "/{packageFilePath: .+}")
    public Response uploadRecipeFileV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                       @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                       @PathParam(R_REV) String rRev, @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
                                       InputStream stream, HttpHeaders headers) throws PackageException {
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
                                                      @PathParam(R_REV) String rRev) {
        return null;
    }

    //delete recipe according to latest
    @DELETE
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}")
    public Response removeRecipeAccordingToLatestV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                    @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel) {
        return null;
    }

    //delete package according to full revision
    @DELETE
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS + "/{pRev}")
    public Response removePackageAccordingToFullRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                           @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                           @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId, @PathParam(P_REV) String pRev) {
        return null;
    }

    //delete all packages according to revision
    @DELETE
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES )
    public Response removeAllPackagesAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                           @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                           @PathParam(R_REV) String rRev) {
        return null;
    }

    //search ref according to q
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + SEARCH)
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchV2(@PathParam(REPO_KEY) String repoKey, @QueryParam("q") String query) {
        return null;
    }

    //search packages according to revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + SEARCH)
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchPackagesAccordingToRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                        @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                                        @PathParam(R_REV) String rRev, @QueryParam("q") String query) {
        return null;
    }

    //search packages according to header
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + SEARCH)
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchPackagesAccordingToHeaderV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                                        @PathParam(VERSION) String version, @PathParam(USER) String username,
                                                        @PathParam(CHANNEL) String channel, @QueryParam("q") String query) {
        return null;
    }

    //get all recipe revisions
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllRecipeRevisionsV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                            @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel) {
        return null;
    }

    //get all package revisions
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS + "/{rRev}/" + PACKAGES + "/{packageId}/" + REVISIONS)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllPackageRevisionsV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                             @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                             @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId) {
        return null;
    }

    //get recipe latest revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + LATEST)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRecipeLatestRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                              @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel) {
        return null;
    }

    //get package latest revision
    @GET
    @Path("{repoKey}/" + V2_CONANS_ROOT + "{packageName}/{version}/{username}/{channel}/" + REVISIONS +"/{rRev}/" + PACKAGES + "/{packageId}/" + LATEST)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPackageLatestRevisionV2(@PathParam(REPO_KEY) String repoKey, @PathParam(PACKAGE_NAME) String packageName,
                                               @PathParam(VERSION) String version, @PathParam(USER) String username, @PathParam(CHANNEL) String channel,
                                               @PathParam(R_REV) String rRev, @PathParam(PACKAGE_ID) String packageId) {
        return null;
    }

}
