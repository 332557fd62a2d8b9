/*
 * Shared base for the Go local-repository commands. It holds five platform services passed in by
 * subclasses and maps a module name, version and file type to a storage path. It serves that path
 * as a redirect-enabled download, or as a plain 404. It also turns search hits into a name-ordered
 * list of versions by reading the go.version attribute of each zip artifact, skipping artifacts
 * whose attributes cannot be read or carry no version.
 */
package com.jalrenor.ph.go.command.local;

import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class GoLocalBaseCommand {

    protected final PackageHandlerRepositoryService repositoryService;
    protected final PackageHandlerSystemPropsService confPropsService;
    protected final PackageHandlerSearchService searchService;
    protected final PackageHandlerArtifactService artifactService;
    protected final PackageHandlerSecurityService securityService;

    protected GoLocalBaseCommand(PackageHandlerRepositoryService repositoryService, PackageHandlerSystemPropsService confPropsService,
            PackageHandlerSearchService searchService, PackageHandlerArtifactService artifactService, PackageHandlerSecurityService securityService) {
        this.repositoryService = repositoryService;
        this.confPropsService = confPropsService;
        this.searchService = searchService;
        this.artifactService = artifactService;
        this.securityService = securityService;
    }

    /**
     * Builds the path from the normalized project name, the version and the file type's string
     * form; the commands use this to compute where reads and existence checks look.
     */
    protected String getGoFilePath(String projectName, String version, GoFileType type) {
        String path = GoUtils.buildUploadPath(GoUtils.normalizeName(projectName), version, type.toString());
        log.debug("Returning {} from explicit location", path);
        return path;
    }

    /**
     * Existence is checked first, so a missing file gets a 404 whose body names the path without
     * reaching the download service; an existing file is served with redirect enabled on the
     * download context.
     */
    protected Response handleGoFileRequest(String repo, String projectName, String version, GoFileType type) throws PackageException {
        String path = getGoFilePath(projectName, version, type);
        if (repositoryService.exists(repo, path)) {
            PackageDownloadContext downloadContext = new PackageDownloadContext(repo, path);
            downloadContext.enableRedirect();
            return artifactService.download(downloadContext);
        } else {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("file: " + path + "not found\n").build();
        }
    }

    /**
     * Only artifacts whose path ends with the zip type's string are read, so info and mod files
     * returned by the same search are ignored. When several artifacts carry the same version, the
     * first one met keeps its last-modified date, because of putIfAbsent. Ordering is by plain
     * string comparison, so v1.10.0 sorts before v1.9.0.
     */
    @NonNull
    protected List<GoVersion> findVersions(String repo, String projectName, List<PackageArtifact> artifacts) {
        log.debug("Searching for versions of '{}'", projectName);
        // tree map keeps the versions ordered by their name
        Map<String, GoVersion> versionMap = Maps.newTreeMap();

        artifacts.stream().filter(artifact -> artifact.getPath().endsWith(GoFileType.ZIP.toString())).forEach(artifact -> {
            try {
                Map<String, Collection<String>> props = repositoryService.getAttributes(artifact.getRepoKey(), artifact.getPath());
                // A missing attribute becomes an empty set, so findFirst finds nothing and the
                // orElseThrow below raises a PackageException that the catch logs, dropping this
                // artifact.
                Collection<String> versionRaw = props.getOrDefault("go.version", Set.of());

                String version = versionRaw.stream().findFirst()
                        .orElseThrow(() -> new PackageException(404, "Go package is missing version property", "not found"));
                GoVersion versionItem = new GoVersion(version, GoUtils.getFormattedDate(artifact.getLastModified()));
                versionMap.putIfAbsent(version, versionItem);
            } catch (PackageException e) {
                log.debug("Failed to find artifact properties at {}/{} with an error: {}", repo, artifact.getPath(), e);
            }
        });
        return new ArrayList<>(versionMap.values());
    }
}
