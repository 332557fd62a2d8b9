/*
 * Serves shared plumbing for remote Go module commands. It holds the repository, artifact, config
 * and security services taken from one PackageHandlerService. It serves a file from the remote
 * cache, or a 404 response when the file is absent or the download fails. It tags cached paths
 * with Go project and version attributes and queues mod files for async metadata indexing. It also
 * builds module resource paths of the form project/@v/version plus a file-type suffix.
 */
package com.jalrenor.ph.go.command.remote;

import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerMetadataServiceIndexer;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class RemoteGoBaseCommand {

    /**
     * Separator used by subclasses when prefixing cache directories onto resource paths.
     */
    public static final String PATH_SEPARATOR = "/";
    protected final PackageHandlerRepositoryService repositoryService;
    protected final PackageHandlerArtifactService artifactService;
    protected final PackageHandlerArtifactoryConfigService configService;
    protected final PackageHandlerSecurityService securityService;
    /**
     * Used only by setGoPropertiesOnPath, to index mod files after their attributes are set.
     */
    private final PackageHandlerMetadataServiceIndexer metadataServiceIndexer;

    protected RemoteGoBaseCommand(PackageHandlerService packageHandlerService) {
        this.repositoryService = packageHandlerService.repositoryService();
        // The artifact service comes from downloadService(), so every download and stream call in
        // subclasses goes through it.
        this.artifactService = packageHandlerService.downloadService();
        this.configService = packageHandlerService.configService();
        this.securityService = packageHandlerService.securityService();
        this.metadataServiceIndexer = packageHandlerService.metadataServiceIndexer();
    }

    /**
     * Returns the cached download only when the path already exists in repoKey. A missing path or
     * a PackageException both turn into a NOT_FOUND response, so callers always get a Response and
     * never an exception or null.
     */
    protected Response responseFromCache(String repoKey, String path) {
        try {
            if (repositoryService.exists(repoKey, path)) {
                log.debug("Trying to download Go file from remote-cache at {}/{}", repoKey, path);
                PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, path);
                return artifactService.downloadFromRemoteCache(downloadContext);
            }
        } catch (PackageException e) {
            log.error("Failed to download go file from remote cache with an error: {}", e.getMessage());
            log.debug("", e);
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Runs as the system user so attributes can be written whatever the caller's permissions are.
     * The properties built from projectName and version go on the path first. A mod file is then
     * re-read from the remote-cache repo key and indexed with the same properties. A failure to
     * fetch the mod file is only logged, so the attributes stay set.
     */
    protected void setGoPropertiesOnPath(String repoKey, String cachedRepoPath, String projectName, String version) throws PackageException {
        SetMultimap<String, String> properties = GoUtils.generatePropertiesMap(projectName, version);
        securityService.callAsSystem(() -> {
            repositoryService.setAttributes(repoKey, cachedRepoPath, properties);
            if (GoUtils.isModFile(cachedRepoPath)) {
                try {
                    PackageArtifact modeFile = artifactService.getArtifact(repositoryService.getRemoteCacheRepoKey(repoKey), cachedRepoPath);
                    metadataServiceIndexer.indexPackageAsync(modeFile, properties);
                } catch (PackageException e) {
                    log.error("Failed to fetch mod file with an error: {}", e.getMessage());
                    log.debug("", e);
                }
            }
            // callAsSystem takes a value-returning callable, so the lambda returns null.
            return null;
        });
    }

    protected String getResourcePath(String projectName, String version, GoFileType fileType) {
        return String.join(PATH_SEPARATOR, projectName + "/@v/" + version + fileType.toString());
    }

    /**
     * Gives an empty string when the repository has no URL configured, so callers build URLs from
     * an empty base rather than null.
     */
    protected String getRemoteUrl(String repoKey) {
        return configService.getStringValue(repoKey, PackageDescriptorKey.URL, "");
    }
}
