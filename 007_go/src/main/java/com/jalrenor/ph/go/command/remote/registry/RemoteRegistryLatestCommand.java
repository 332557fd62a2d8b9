/*
 * Builds the upstream URL for a Go module's latest-version query and hands it to the artifact
 * download service. The constructor takes the download and config services from the handler
 * service. pullLatestVersion reads the repository's URL setting and joins it with the encoded
 * project name and "@latest". It then passes a download context that also carries a local storage
 * path and the caller's HTTP method.
 */
package com.jalrenor.ph.go.command.remote.registry;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoteRegistryLatestCommand {
    protected final PackageHandlerArtifactService artifactService;
    protected final PackageHandlerArtifactoryConfigService configService;

    public RemoteRegistryLatestCommand(PackageHandlerService packageHandlerService) {
        this.artifactService = packageHandlerService.downloadService();
        this.configService = packageHandlerService.configService();
    }

    public Response pullLatestVersion(String repoKey, String projectName, String httpMethod) throws PackageException {
        String remoteUrl = configService.getStringValue(repoKey, PackageDescriptorKey.URL, "");
        String versionListUrl = String.join("/", PathUtils.trimTrailingSlashes(remoteUrl), GoUtils.encodeName(projectName), "@latest");
        String downloadPath = projectName + "@latest" + ".latest";
        log.debug("Downloading latest version from url {}", versionListUrl);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, downloadPath, versionListUrl);
        // The substitute-GET flag and the caller's method on the next line are both handed to the
        // download service, which decides how they combine.
        downloadContext.setReplaceHeadRequestWithGet(true);
        downloadContext.setHttpMethod(httpMethod);
        return artifactService.download(downloadContext);
    }


}
