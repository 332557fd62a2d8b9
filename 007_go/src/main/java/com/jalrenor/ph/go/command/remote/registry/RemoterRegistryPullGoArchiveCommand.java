/*
 * Downloads a Go module's zip archive for one version from the configured upstream into the
 * repository, then tags the stored file with Go properties. getResourcePath, getRemoteUrl and
 * setGoPropertiesOnPath come from RemoteGoBaseCommand. The URL comes from zipBallUrl, which
 * delegates to getGoFileRemoteUrl, so a subclass can override either one. Failures do not
 * propagate: a null or unsuccessful response and any exception all end in a 404 response.
 */
package com.jalrenor.ph.go.command.remote.registry;

import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.util.PathUtils;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoterRegistryPullGoArchiveCommand extends RemoteGoBaseCommand {
    public RemoterRegistryPullGoArchiveCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response pullArchive(String repoKey, String projectName, String version) {
        String archivePath = getResourcePath(projectName, version, GoFileType.ZIP);
        String archiveUrl = zipBallUrl(getRemoteUrl(repoKey), projectName, version);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, archivePath, archiveUrl);
        downloadContext.setReplaceHeadRequestWithGet(true);
        try {
            log.debug("Downloading Go zip archive from {} into {}/{}", archiveUrl, repoKey, archivePath);
            Response downloadResponse = artifactService.download(downloadContext);
            // Statuses in the success or redirect range count as a hit; anything else, or no
            // response at all, returns 404 before any properties are set.
            if (downloadResponse == null || !HttpUtils.isInSuccessOrRedirectResponseCodeRange(downloadResponse.getStatus())) {
                log.error("Unable to get Go version for {}/{}", repoKey, archivePath);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // Properties are written only after a successful download, so a failed fetch leaves no
            // tagged path.
            setGoPropertiesOnPath(repoKey, archivePath, projectName, version);
            return downloadResponse;
        } catch (Exception e) {
            log.error("Could not download to '{}/{}': {}", repoKey, archivePath, e.getMessage());
            log.debug("", e);
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    protected String zipBallUrl(String remoteUrl, String projectName, String version) {
        return getGoFileRemoteUrl(remoteUrl, projectName, version);
    }

    protected String getGoFileRemoteUrl(String remoteUrl, String projectName, String version) {
        // Project and version are encoded separately: for project "a/b" and version "v1.2.0" the
        // result is the trimmed URL, the encoded "a/b", "@v", then the encoded "v1.2.0" with
        // GoFileType.ZIP's string form appended.
        return String.join("/", PathUtils.trimTrailingSlashes(remoteUrl), GoUtils.encodeName(projectName), "@v", GoUtils.encodeName(version) + GoFileType.ZIP);
    }
}
