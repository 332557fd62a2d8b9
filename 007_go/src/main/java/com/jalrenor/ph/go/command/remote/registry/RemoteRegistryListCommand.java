/*
 * Fetches the plain-text version list of a Go module from the configured upstream and returns it
 * as a UTF-8 string. The URL is the repository's URL setting joined with the encoded project name,
 * "@v" and "list". The local path is the raw project name followed by "/@v/.versionList". Reading
 * goes through the artifact service's stream, and every failure reaches the caller as a
 * PackageException.
 */
package com.jalrenor.ph.go.command.remote.registry;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;

@Slf4j
public class RemoteRegistryListCommand {
    protected final PackageHandlerArtifactService artifactService;
    protected final PackageHandlerArtifactoryConfigService configService;

    public RemoteRegistryListCommand(PackageHandlerService packageHandlerService) {
        this.artifactService = packageHandlerService.downloadService();
        this.configService = packageHandlerService.configService();
    }

    public String pullListOfVersions(String repoKey, String projectName, String httpMethod) throws PackageException {
        String remoteUrl = configService.getStringValue(repoKey, PackageDescriptorKey.URL, "");
        String versionListUrl = String.join("/", PathUtils.trimTrailingSlashes(remoteUrl), GoUtils.encodeName(projectName), "@v", "list");
        // Project "a/b" maps to "a/b/@v/.versionList" locally, while the URL ends in "/@v/list".
        String downloadPath = projectName + "/" + "@v" + "/" + ".versionList";
        log.debug("Downloading version list from url {}", versionListUrl);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, downloadPath, versionListUrl);
        downloadContext.setReplaceHeadRequestWithGet(true);
        downloadContext.setHttpMethod(httpMethod);
        // try-with-resources closes the stream after the whole body has been read into memory, on
        // success and on failure.
        try (InputStream is = artifactService.getStream(downloadContext)) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (PackageNotFoundException e) {
            log.debug("", e);
            throw e;
        } catch (Exception e) {
            log.debug("Failed to read metadata remote stream from {}/{} with an error: {}", repoKey, downloadPath, e.getMessage());
            log.debug("", e);
            throw new PackageException(HttpStatus.SC_NOT_FOUND, "Not found", e.getMessage());
        }
    }
}
