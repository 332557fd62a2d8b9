/*
 * Serves a Go module's go.mod file from a git-backed remote repository. pullModFile answers HEAD
 * requests from the stored artifact's length, and downloads GET requests through the artifact
 * service from a URL that the RemoteGitFetcher builds. When a download fails, it can fall back to
 * a go.mod in the repository root for v2+ modules. The fetcher builds the URLs, turns versions
 * into git revisions and can rewrite the final response through overrideModResponse. A
 * RemoteGitPullInfoCommand that shares the same fetcher separates a version that does not exist
 * from a go.mod that is merely missing.
 */
package com.jalrenor.ph.go.command.remote.git;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.command.remote.git.fetcher.RemoteGitFetcher;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.GoResponseUtil;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.HttpUtils;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

@Slf4j
public class RemoteGitPullModCommand extends RemoteGoBaseCommand {

    /**
     * Supplies URLs, git revisions and the last rewrite of each response; the info command gets
     * the same instance so both resolve the module the same way.
     */
    private final RemoteGitFetcher remoteGitFetcher;
    private final PackageHandlerUploadService uploadService;
    private final RemoteGitPullInfoCommand remoteGitPullInfoCommand;

    public RemoteGitPullModCommand(PackageHandlerService packageHandlerService, RemoteGitFetcher remoteGitFetcher) {
        super(packageHandlerService);
        this.remoteGitFetcher = remoteGitFetcher;
        // Used only by the root fallback, to store a go.mod found there.
        this.uploadService = packageHandlerService.uploadService();
        // Built once per command and asked whether a version exists at all when the go.mod
        // download fails.
        this.remoteGitPullInfoCommand = new RemoteGitPullInfoCommand(packageHandlerService, remoteGitFetcher);
    }

    /**
     * Resolves the go.mod file of the given module version from the git remote.
     *
     * @return mod file response
     */
    @SuppressWarnings("Duplicates")
    public Response pullModFile(String repoKey, String projectName, String version, String httpMethod)
            throws PackageException {
        // Versions with the "+incompatible" suffix get a default go.mod built from projectName,
        // and no remote call is made.
        if (version.endsWith("+incompatible")) {
            return GoResponseUtil.defaultGoModResponse(projectName);
        }
        PackageDownloadContext downloadContext = createDownloadContextForModFileRequest(repoKey, projectName, version);
        // HEAD requests are answered from artifact metadata in executeModHeadRequest, and no
        // content is downloaded.
        if (HttpUtils.isHeadRequest(httpMethod)) {
            return executeModHeadRequest(downloadContext, projectName, version);
        }
        downloadContext.setHttpMethod("GET");
        downloadContext.setReplaceHeadRequestWithGet(true);

        Response modResponse;
        try {
            modResponse = (artifactService.download(downloadContext));
        } catch (PackageException e) {
            log.debug("Could not download go.mod file with an error: {}", e.getMessage(), e);
            modResponse = Response.status(404).build();
        }

        if (!HttpUtils.isSuccessfulResponseCode(modResponse.getStatus())) {
            // Below v2, a version that pullInfo cannot find ends here, and the failed response is
            // returned without passing through overrideModResponse; v2+ versions, or versions that
            // exist, go on to the root fallback.
            if (!GoVersionUtilities.isMajorVersion2Plus(version) && isPackageNotExists(repoKey, projectName, version)) {
                return modResponse;
            }
            // The fallback replaces the failed response entirely and gives 404 when nothing
            // matches.
            modResponse = pullModFileOfV2CompatibleModuleInRoot(repoKey, projectName, version);
        }
        // The fetcher decides the final form; GithubFetcher, for example, turns 401/403 into not
        // found.
        return remoteGitFetcher.overrideModResponse(modResponse, projectName, version);
    }

    /**
     * Runs only for v2+ versions with compatible naming, and fetches the go.mod of the repository
     * root instead of the "/vN" subdirectory; every other path ends in 404.
     */
    public Response pullModFileOfV2CompatibleModuleInRoot(String repoKey, String projectName, String version) {
        if (GoVersionUtilities.isCompatibleGoModuleNaming(projectName, version) &&
                GoVersionUtilities.isMajorVersion2Plus(version)) {
            String majorSuffix = "/v" + GoVersionUtilities.getMajorProjectVersion(projectName);
            // Example: projectName "github.com/a/b/v3" gives majorSuffix "/v3" and rootProjectPath
            // "github.com/a/b"; when the suffix is not at the end, every occurrence of it is
            // removed instead.
            String rootProjectPath = projectName.endsWith(majorSuffix)
                    ? projectName.substring(0, projectName.length() - majorSuffix.length())
                    : projectName.replace(majorSuffix, "");
            String url = remoteGitFetcher.modFileUrl(rootProjectPath, version);
            HttpGet getMethod = new HttpGet(url);
            log.debug("Trying to download go.mod file from {}", url);
            try (CloseableHttpResponse response = artifactService.executeRemoteHttpRequest(repoKey, getMethod)) {
                if (HttpUtils.isSuccessfulResponseCode(response.getStatusLine().getStatusCode())) {
                    String content = GoUtils.getModFileContent(response);
                    // The content is stored and returned only when its module line names
                    // projectName, so a root go.mod that belongs to another module is never cached
                    // under this path.
                    if (GoUtils.isModFileOfGivenModule(content, projectName)) {
                        String pathToSave = getResourcePath(projectName, version, GoFileType.MOD);
                        log.debug("Saving go.mod from {} in {} ", url, pathToSave);
                        securityService.callAsSystem(() -> uploadService.uploadToVirtualOrRemoteCache(repoKey, pathToSave,
                                IOUtils.toInputStream(content, StandardCharsets.UTF_8.name())));
                        // The Go properties are set after the upload, because the path must exist
                        // first.
                        setGoPropertiesOnPath(repoKey, pathToSave, projectName, version);
                        return Response.ok().entity(content).build();
                    }
                }
            } catch (Exception e) {
                // Any error, including a failed upload, is only logged, and the method falls
                // through to 404.
                log.warn("Fail to read '{}':{}", url, e.getMessage());
                log.debug("Fail to read '{}':", url, e);
            }
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Unlike the GET path, a PackageException from getArtifact is not turned into 404; it reaches
     * the caller.
     */
    private Response executeModHeadRequest(PackageDownloadContext downloadContext, String projectName, String version) throws PackageException {
        downloadContext.setHttpMethod("HEAD");
        PackageArtifact modFileArtifact = artifactService.getArtifact(downloadContext);
        Response modResponse = Response.ok().header("Content-Length", modFileArtifact.getLength()).build();
        return remoteGitFetcher.overrideModResponse(modResponse, projectName, version);
    }

    /**
     * The local path uses the module version, while the remote URL uses the fetcher's git
     * revision; with GithubFetcher, "v0.0.0-20190306000000-610144c28db5" is looked up as
     * "610144c28db5".
     */
    private PackageDownloadContext createDownloadContextForModFileRequest(String repoKey, String projectName, String version) {
        String modFilePath = getResourcePath(projectName, version, GoFileType.MOD);
        String versionToSearch = remoteGitFetcher.convertVersionToGitRevision(projectName, version);
        String modUrl = remoteGitFetcher.modFileUrl(projectName, versionToSearch);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, modFilePath, modUrl);
        downloadContext.addHeaderEligibleForDelegation("Accept", remoteGitFetcher.getModFileAdditionalHeaders());
        return downloadContext;
    }

    /**
     * Returns true when pullInfo gives null or a status outside the success and redirect ranges;
     * try-with-resources closes the info response.
     */
    private boolean isPackageNotExists(String repoKey, String projectName, String version) {
        try (Response response = remoteGitPullInfoCommand.pullInfo(repoKey, projectName, version)) {
            return response == null || !HttpUtils.isInSuccessOrRedirectResponseCodeRange(response.getStatus());
        }
    }
}
