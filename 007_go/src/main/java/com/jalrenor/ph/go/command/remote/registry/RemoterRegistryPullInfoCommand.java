/*
 * Fetches the info file for one version of a Go module from the configured upstream and returns
 * the download service's response as it is. Unlike the archive and mod commands, it sets no Go
 * properties and does not inspect the status. A PackageException from the download reaches the
 * caller.
 */
package com.jalrenor.ph.go.command.remote.registry;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoterRegistryPullInfoCommand extends RemoteGoBaseCommand {
    public RemoterRegistryPullInfoCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response pullInfo(String repoKey, String projectName, String version) throws PackageException {
        // getGoFileRemoteUrl here is this class's own version, which appends GoFileType.INFO to
        // the encoded version.
        String versionInfoUrl = getGoFileRemoteUrl(getRemoteUrl(repoKey), projectName, version);
        String downloadPath = getResourcePath(projectName, version, GoFileType.INFO);
        log.debug("Downloading version info for version {}:{} from url {}", projectName, version, versionInfoUrl);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, downloadPath, versionInfoUrl);
        // No HTTP method is set on this context, unlike the latest-version and list commands.
        downloadContext.setReplaceHeadRequestWithGet(true);
        return artifactService.download(downloadContext);
    }

    protected String getGoFileRemoteUrl(String remoteUrl, String projectName, String version) {
        return String.join("/", PathUtils.trimTrailingSlashes(remoteUrl), GoUtils.encodeName(projectName), "@v", GoUtils.encodeName(version) + GoFileType.INFO);
    }
}
