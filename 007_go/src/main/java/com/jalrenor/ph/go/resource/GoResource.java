package com.jalrenor.ph.go.resource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.repository.GoRepository;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;

/**
 * Represents Go repositories handling.
 */
@Slf4j
public class GoResource extends PackageSubResource<GoRepository> {

    private final PackageHandlerService packageHandlerService;

    public GoResource(GoRepository goRepo, String repoName, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(goRepo, repoName, request);
        this.packageHandlerService = packageHandlerService;
    }

    /**
     * Handles pull of a Go archive.
     *
     * @param domain      is the prefix of the standard GitHub URL.
     * @param pathProject contains the locations of the zip file, like organization/project.
     * @param version     is the selected version for the requested content matching a tag in GitHub. Example: v1.0.1
     * @return Go archive response.
     */
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.zip")
    public Response pullArchive(@PathParam("gitProvider") String domain,
                                @PathParam("projectName") String pathProject,
                                @PathParam("version") String version) throws PackageException {
        log.debug("Handle pull Go archive request with {}:{}@{}", repoKey, pathProject, version);
        repository.assertRemoteRepoBlock(repoKey);
        String name = GoUtils.getNormalizedName(domain, pathProject);
        Response response = repository.pullArchive(repoKey, name, version, this.request);

        if (HttpUtils.isInSuccessOrRedirectResponseCodeRange(response)) {
            packageHandlerService.analyticsService().onSuccessfulPackageDownload(PackageType.GO, repoKey, name, "");
        }

        return response;
    }

    /**
     * Handles pull of a Go mod file.
     *
     * @param domain      is the prefix of the standard GitHub URL.
     * @param pathProject contains the locations of the zip file, like organization/project.
     * @param version     is the selected version for the requested content matching a tag in GitHub. Example: v1.0.1
     * @return go.mod file response
     */
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.mod")
    public Response pullModFile(@PathParam("gitProvider") String domain,
                                @PathParam("projectName") String pathProject,
                                @PathParam("version") String version) throws PackageException {
        log.debug("Handle pull go.mod file request with {}:{}@{}", repoKey, pathProject, version);
        repository.assertRemoteRepoBlock(repoKey);
        String name = GoUtils.getNormalizedName(domain, pathProject);
        return repository.pullModFile(repoKey, name, version, this.request);
    }

    /**
     * Handles pull of a Go module version info file.
     *
     * @param domain      is the prefix of the standard GitHub URL.
     * @param pathProject contains the locations of the zip file, like organization/project.
     * @param version     is the selected version for the requested content matching a tag in GitHub. Example: v1.0.1
     * @return go version info response
     */
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pullInfo(@PathParam("gitProvider") String domain,
                             @PathParam("projectName") String pathProject,
                             @PathParam("version") String version) throws PackageException {
        log.debug("Handle pull Go .info request with {}:{}@{}", repoKey, pathProject, version);
        repository.assertRemoteRepoBlock(repoKey);
        String name = GoUtils.getNormalizedName(domain, pathProject);
        return repository.pullInfo(repoKey, name, version, this.request);
    }

    /**
     * Handles pull of a Go module of the latest version info file.
     *
     * @param domain      is the prefix of the standard GitHub URL.
     * @param pathProject contains the locations of the zip file, like organization/project.
     * @return latest version info response
     */
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@latest")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pullLatestVersionInfo(@PathParam("gitProvider") String domain,
                                          @PathParam("projectName") String pathProject) throws PackageException {
        log.debug("Handle pull Go latest version info request with {}:{}", repoKey, pathProject);
        repository.assertRemoteRepoBlock(repoKey);
        String name = GoUtils.getNormalizedName(domain, pathProject);
        return repository.pullLatestVersionInfo(repoKey, name, this.request);
    }

    /**
     * Handles pull of a Go module of the file with versions list.
     *
     * @param domain      is the prefix of the standard GitHub URL.
     * @param pathProject contains the locations of the zip file, like organization/project.
     * @return list of module versions response
     */
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/list")
    @Produces(MediaType.TEXT_PLAIN)
    public Response listModuleVersions(@PathParam("gitProvider") String domain,
                                       @PathParam("projectName") String pathProject) throws PackageException {
        log.debug("Handle list Go module versions request with {}:{}", repoKey, pathProject);
        repository.assertRemoteRepoBlock(repoKey);
        String name = GoUtils.getNormalizedName(domain, pathProject);

        String list = repository.listModuleVersions(repoKey, name, this.request);

        return Response.ok().entity(list).build();
    }

    /**
     * Handles upload of Go archives.
     */
    @PUT
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.zip")
    public Response deployZipWithMatrixParams(@PathParam("gitProvider") String domain,
                                              @PathParam("projectName") String pathProject,
                                              @PathParam("version") String version) {
        log.debug("Deploying new Go zip package {}/{}@{} to {}", domain, pathProject, version, repoKey);
        return repository.putOrUpdateArchive(repoKey, GoUtils.buildUploadPath(domain, pathProject,
                version, GoFileType.ZIP.toString()), this.request);
    }

    /**
     * Handles upload of Go mod files.
     */
    @PUT
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.mod")
    public Response deployModWithMatrixParams(@PathParam("gitProvider") String domain,
                                              @PathParam("projectName") String pathProject,
                                              @PathParam("version") String version) {
        log.debug("Deploying new Go mod file {}/{}@{} to {}", domain, pathProject, version, repoKey);
        return repository.putOrUpdateArchive(repoKey, GoUtils.buildUploadPath(domain, pathProject,
                version, GoFileType.MOD.toString()), this.request);
    }

    /**
     * Handles upload of Go version info files.
     */
    @PUT
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.info")
    public Response deployInfoWithMatrixParams(@PathParam("gitProvider") String domain,
                                               @PathParam("projectName") String pathProject,
                                               @PathParam("version") String version) {
        log.debug("Deploying new Go info file {}/{}@{} to {}", domain, pathProject, version, repoKey);
        return repository.putOrUpdateArchive(repoKey, GoUtils.buildUploadPath(domain, pathProject, version,
                GoFileType.INFO.toString()), this.request);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        return Response.ok().build();
    }

    /**
     * Determines whether artifact verification through SumDB is supported and applicable to the checked Go artifact.
     */
    @GET
    @Path("sumdb/sum.golang.org/supported")
    public Response isGoSumDbSupported() throws PackageException {
        log.debug("Handle isGoSumDbSupported request with repo: {}", repoKey);
        return repository.isGoSumDbSupported(repoKey);
    }


    /**
     * Handles SumDb verification lookup request.
     *
     * @param gitProvider is the prefix of the standard GitHub domain.
     * @param projectName contains the locations of the zip file, like organization/project.
     * @param version     is the selected version for the requested content matching a tag in GitHub. Example: v1.0.1
     * @return Go SumDb verification lookup response
     */
    @GET
    @Path("sumdb/sum.golang.org/lookup/{gitProvider: (.+)}{projectName: (/[^/]+)?}@{version}")
    public Response goSumDbLookup(@PathParam("gitProvider") String gitProvider,
                                  @PathParam("projectName") String projectName,
                                  @PathParam("version") String version) throws PackageException {
        log.debug("Lookup Go package {}/{}@{} in repository {}", gitProvider, projectName, version, repoKey);
        String packageName = GoUtils.getNormalizedName(gitProvider, projectName);

        version = GoUtils.normalizeName(version);

        return repository.lookupGoSumDb(repoKey, packageName, version);
    }

    /**
     * Handles SumDb verification tile request.
     */
    @GET
    @Path("sumdb/sum.golang.org/tile/{tile: (.+)}")
    public Response goSumDbTile(@PathParam("tile") String tile) throws PackageException {
        log.debug("Go package SumDB tile for {} in repository {}", tile, repoKey);

        return repository.goSumDbTile(repoKey, tile);
    }
}
