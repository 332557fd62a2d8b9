/*
 * Answers a request for the latest version of a module. It searches for artifacts whose go.name
 * matches, collects their versions through the base class and asks GoVersionUtilities for the
 * highest one. It then calls the inherited pullInfo, so the latest version gets the same
 * info-or-zip lookup and info generation as an explicit version.
 */
package com.jalrenor.ph.go.command.local;

import com.github.zafarkhaja.semver.Version;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageSearchContext;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LocalPullLatestInfoCommand extends LocalPullInfoCommand {

    public LocalPullLatestInfoCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response pullLatestVersionInfo(String repo, String projectName) throws PackageException {
        List<PackageArtifact> artifacts = searchService.findArtifactsByPropKeyAndVal(new PackageSearchContext(repo,  ""), Map.of("go.name", projectName))
                .collect(Collectors.toList());
        List<GoVersion> versions = findVersions(repo, projectName, artifacts);

        if (versions.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        Version latest = GoVersionUtilities.getLatestVersion(versions);
        if (latest == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The chosen Version is prefixed with v to match stored paths, e.g. 1.4.2 becomes v1.4.2.
        return pullInfo(repo, projectName, "v" + latest);
    }

}
