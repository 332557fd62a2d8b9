/*
 * Downloads the YAML file that describes the latest CocoaPods client release and maps it to
 * CocoaPodsClientVersion. The file is cached under one fixed path and also has an alternative URL
 * taken from the repository config. Any exception in the try block is logged and reported as
 * PackageNotFoundException. That covers the download, YAML parsing and closing the stream.
 */
package com.jalrenor.ph.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.CocoaPodsClientVersion;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.util.CocoaPodsUtils;

import java.io.InputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Commands related to the metadata of the cocoapods client
 */
@Slf4j
public class CocoapodsClientVersionRemoteCommand {
    private final PackageHandlerArtifactoryConfigService configService;
    private final PackageHandlerArtifactService downloadService;

    public CocoapodsClientVersionRemoteCommand(PackageHandlerArtifactoryConfigService configService, PackageHandlerArtifactService downloadService){
        this.configService=configService;
        this.downloadService = downloadService;
    }

    /**
     * Get version of the latest release of the cocoapods client from the remote repository
     */
    public CocoaPodsClientVersion getClientVersion(@NonNull String repoKey) throws PackageException {

        String alternativeClientVersionUrl = CocoaPodsUtils.getCdnClientVersionAlternativeUrl(repoKey, configService);
        // The cache path is a constant, so every call for a given repoKey uses the same cached
        // entry.
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, CocoaPodsUtils.COCOAPODS_CLIENT_VERSION_CACHE_PATH,  alternativeClientVersionUrl);
        try(InputStream clientVersionStream = downloadService.getStream(downloadContext)) {
            log.info("Fetching remote cocoapods client version, repository: {}", downloadContext.getRepoKey());
            return CocoaPodsUtils.COCOAPODS_MAPPER_YAML.readValue(clientVersionStream, CocoaPodsClientVersion.class);
        } catch (Exception e) {
            log.error("Failed to parse remote cocoapods client version, repository: {}, error: {}", downloadContext.getRepoKey(), e.getMessage());
            log.debug("Failed to parse remote cocoapods client version, repository: {}", downloadContext.getRepoKey(), e);
            throw new PackageNotFoundException(e.getMessage());
        }
    }
}
