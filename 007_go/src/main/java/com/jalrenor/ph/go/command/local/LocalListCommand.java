/*
 * Produces the version list of a Go module in a local repository. It searches for artifacts whose
 * go.name attribute equals the project name, turns them into versions with the base class, filters
 * them by release validity and formats them with GoVersionUtilities. The go.latest.version.support
 * setting, true by default, decides where the 404 PackageException is thrown: with it on, only an
 * empty search fails; with it off, only an empty filtered list fails.
 */
package com.jalrenor.ph.go.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageSearchContext;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LocalListCommand extends GoLocalBaseCommand {

    public static final String GO_LATEST_VERSION_SUPPORT = "go.latest.version.support";
    public static final String NOT_FOUND = "Not found";

    public LocalListCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService.repositoryService(), packageHandlerService.systemPropsService(),
                packageHandlerService.searchService(), packageHandlerService.downloadService(), packageHandlerService.securityService());
    }

    public String listModuleVersions(String repo, String projectName) throws PackageException {
        boolean supportLatest = confPropsService.getBooleanValue(GO_LATEST_VERSION_SUPPORT, true);
        // the search runs as the current user
        List<PackageArtifact> artifacts = searchService.findArtifactsByPropKeyAndVal(new PackageSearchContext(repo,  ""), Map.of("go.name", projectName))
                .collect(Collectors.toList());
        if (supportLatest && !artifacts.iterator().hasNext()) {
            //404 response for no matching packages
            log.debug("No Go package '{}' was found", projectName);
            throw new PackageException(404, NOT_FOUND, NOT_FOUND);
        }
        List<GoVersion> versions = findVersions(repo, projectName, artifacts);
        // The setting is passed as the first argument of isVersionValidRelease, so the same flag
        // also changes which versions count as valid releases.
        if (supportLatest) {
            versions = versions.stream().filter(version -> GoVersionUtilities.isVersionValidRelease(true, version.name)).collect(Collectors.toList());
        } else {
            versions = versions.stream().filter(version -> GoVersionUtilities.isVersionValidRelease(false, version.name)).collect(Collectors.toList());
        }
        // With latest support on, an empty list after filtering is not an error and goes on to
        // processVersionsMap.
        if (!supportLatest && versions.isEmpty()) {
            //404 response for no valid versions
            log.debug("No versions of Go package '{}' could be found", projectName);
            throw new PackageException(404, NOT_FOUND, NOT_FOUND);
        }
        return GoVersionUtilities.processVersionsMap(versions);
    }
}
