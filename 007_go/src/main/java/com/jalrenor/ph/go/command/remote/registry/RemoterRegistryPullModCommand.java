/*
 * Serves the go.mod file for one version of a Go module from the configured upstream. Versions
 * ending in "+incompatible" never reach the remote; a default go.mod response is built from the
 * project name instead. HEAD requests only look up the artifact to report its length. Other
 * methods download it as GET and tag the stored file with Go properties on success.
 */
package com.jalrenor.ph.go.command.remote.registry;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.GoResponseUtil;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.util.PathUtils;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoterRegistryPullModCommand extends RemoteGoBaseCommand {
    public RemoterRegistryPullModCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response pullMod(String repoKey, String projectName, String version, String httpMethod) throws PackageException {
        // For example, "v2.0.0+incompatible" returns at once, before any path or URL is built.
        if (version.endsWith("+incompatible")) {
            return GoResponseUtil.defaultGoModResponse(projectName);
        }
        String modFilePath = getResourcePath(projectName, version, GoFileType.MOD);
        String modUrl = modFileUrl(getRemoteUrl(repoKey), projectName, version);
        Response response;
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, modFilePath, modUrl);
        log.debug("Downloading go.mod file from {} into {}/{}", modUrl, repoKey, modFilePath);
        // A method HttpUtils treats as HEAD takes this branch; every other method is sent upstream
        // as GET.
        if (HttpUtils.isHeadRequest(httpMethod)) {
            downloadContext.setHttpMethod("HEAD");
            try {
                // Only the artifact's metadata is read here; the reply carries its length as
                // Content-Length and has no body.
                PackageArtifact modFile = artifactService.getArtifact(downloadContext);
                response = Response.ok().header(HttpHeaders.CONTENT_LENGTH, modFile.getLength()).build();
            } catch (PackageException e) {
                log.debug("Couldn't find file in remote repository {}", repoKey);
                response = Response.status(Response.Status.GONE).build();
            }
        } else {
            downloadContext.setHttpMethod("GET");
            // The download response is returned whatever its status, and properties are set only
            // when it falls in the success or redirect range.
            response = artifactService.download(downloadContext);
            if (HttpUtils.isInSuccessOrRedirectResponseCodeRange(response)) {
                setGoPropertiesOnPath(repoKey, modFilePath, projectName, version);
            }
        }
        return response;
    }

    protected String modFileUrl(String remoteUrl, String projectName, String version) {
        return getGoFileRemoteUrl(remoteUrl, projectName, version);
    }

    protected String getGoFileRemoteUrl(String remoteUrl, String projectName, String version) {
        // Same layout as the archive URL, but with GoFileType.MOD appended to the encoded version.
        return String.join("/", PathUtils.trimTrailingSlashes(remoteUrl), GoUtils.encodeName(projectName), "@v", GoUtils.encodeName(version) + GoFileType.MOD);
    }
}
