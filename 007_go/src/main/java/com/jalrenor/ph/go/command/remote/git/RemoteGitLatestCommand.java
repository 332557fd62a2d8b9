/*
 * Resolves the latest version of a git-backed module. It lists versions through its own
 * RemoteGitListCommand, picks the highest with GoVersionUtilities, and delegates to its own
 * RemoteGitPullInfoCommand for that version's info response. Both helpers are built from the same
 * fetcher passed to the constructor.
 */
package com.jalrenor.ph.go.command.remote.git;

import com.github.zafarkhaja.semver.Version;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.command.remote.git.fetcher.RemoteGitFetcher;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoteGitLatestCommand extends RemoteGoBaseCommand {
    private final RemoteGitListCommand remoteGitListCommand;
    private final RemoteGitPullInfoCommand remoteGitPullInfoCommand;

    public RemoteGitLatestCommand(PackageHandlerService packageHandlerService,
                                  RemoteGitFetcher remoteGitFetcher) {
        super(packageHandlerService);
        this.remoteGitListCommand = new RemoteGitListCommand(packageHandlerService, remoteGitFetcher);
        this.remoteGitPullInfoCommand = new RemoteGitPullInfoCommand(packageHandlerService, remoteGitFetcher);
    }

    public Response pullLatestVersionInfo(String repoKey, String projectName)
            throws PackageException {

        String versionsResponse = remoteGitListCommand.listModuleVersions(repoKey, projectName);
        log.debug("Go list module versions for repo {} and project {} returned: {}", repoKey, projectName, versionsResponse);

        // Each line of the list response becomes a GoVersion with an empty second field. An empty
        // response still yields one GoVersion with an empty version string.
        List<GoVersion> versionsList =
                Arrays.stream(versionsResponse.split("\n")).map(version -> new GoVersion(version, "")).collect(Collectors.toList());
        Version latest = GoVersionUtilities.getLatestVersion(versionsList);
        // No parsable latest version gives NOT_FOUND instead of an info lookup.
        if (latest == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The semver Version string has no leading v, so it is added back. For example, 1.4.0
        // becomes v1.4.0 before the info lookup.
        String version = "v" + latest.toString();
        log.debug("Returning version info for {}/{}", projectName, version);
        return remoteGitPullInfoCommand.pullInfo(repoKey, projectName, version);
    }
}
