/*
 * Shared base for the Swift command classes. The constructor caches the sub-services exposed by
 * the PackageHandlerService facade in protected fields, and subclasses use them for permission
 * checks, existence checks, streaming and base-URL lookup. It also supplies getPackageReleases,
 * which loads and parses a package's releases JSON file, so the list and release-info commands
 * read that file the same way.
 */
package com.jalrenor.ph.swift.command;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.swift.model.SwiftPackagesList;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.JsonUtils;

@Slf4j
public class SwiftBaseCommand {
    protected final PackageHandlerService packageHandlerService;
    protected final PackageHandlerSecurityService securityService;
    protected final PackageHandlerArtifactoryConfigService configService;
    protected final PackageHandlerRepositoryService repositoryService;
    protected final PackageHandlerArtifactService downloadService;
    protected final PackageHandlerUploadService uploadService;

    /**
     * Each sub-service is fetched once here, so subclasses keep the instances the facade returned
     * at construction time.
     */
    public SwiftBaseCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.securityService = packageHandlerService.securityService();
        this.configService = packageHandlerService.configService();
        this.repositoryService = packageHandlerService.repositoryService();
        this.downloadService = packageHandlerService.downloadService();
        this.uploadService = packageHandlerService.uploadService();
    }

    /**
     * Returns null both for a missing file and for a stream or parse failure, so callers cannot
     * tell them apart and treat both as absent. No read-permission check happens here; callers do
     * it before calling.
     */
    protected SwiftPackagesList getPackageReleases(String repoKey, String scope, String packageName, String path) throws PackageException {
        if (!repositoryService.exists(repoKey, path)) {
            log.debug("Releases.json not found for {} - {}:{}", repoKey, scope, packageName);
            return null;
        }
        // try-with-resources closes the download stream whether parsing succeeds or throws.
        try (InputStream is = downloadService.getStream(repoKey, path)) {
            return JsonUtils.getInstance().readValue(is, SwiftPackagesList.class);
        } catch (IOException e) {
            log.error("Failed to read releases.json for {} in {}: {}", path, repoKey, e.getMessage());
            log.debug("Failed to read releases.json for {} in {}", path, repoKey, e);
            return null;
        }
    }

}
