/*
 * Builds the newline-separated version list for a git-backed module. It answers from a cached
 * .versionList file when possible. Otherwise it reads the repository's tags, lets the fetcher add
 * more versions, and falls back to branch versions when there are none. It then formats the result
 * and stores it back under the same cache path, so the next call is answered from the cache.
 */
package com.jalrenor.ph.go.command.remote.git;

import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.vcs.git.GitRefs;
import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.command.remote.git.fetcher.RemoteGitFetcher;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.service.PackageHandlerVcsService;
import com.jalrenor.ph.util.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class RemoteGitListCommand extends RemoteGoBaseCommand {

    private final RemoteGitFetcher remoteGitFetcher;
    private final PackageHandlerVcsService vcsService;
    private final PackageHandlerUploadService uploadService;

    public RemoteGitListCommand(PackageHandlerService packageHandlerService,
                                RemoteGitFetcher remoteGitFetcher) {
        super(packageHandlerService);
        this.remoteGitFetcher = remoteGitFetcher;
        this.vcsService = packageHandlerService.vcsService();
        this.uploadService = packageHandlerService.uploadService();
    }

    /**
     * Throws PackageNotFoundException for an illegal project name. Throws a 404 PackageException
     * when the repository has neither tags nor branches.
     */
    public String listModuleVersions(String repoKey, String projectName) throws PackageException {
        String listMetadataPath = projectName + "/@v/.versionList";

        Response cachedResponse = responseFromCache(repoKey, listMetadataPath);
        // Only a String entity counts as a cache hit. A successful response carrying another
        // entity type falls through, and the list is rebuilt and re-uploaded.
        if (cachedResponse != null &&
                HttpUtils.isSuccessfulResponseCode(cachedResponse.getStatus()) &&
                cachedResponse.getEntity() instanceof java.lang.String) {
            return (String) cachedResponse.getEntity();
        }

        log.debug("Repo {} is searching for versions of '{}'", repoKey, projectName);
        // The name check happens only after the cache lookup, so an already cached list is served
        // without validation.
        if (!GoVersionUtilities.isLegalProjectName(projectName)) {
            throw new PackageNotFoundException("Not found");
        }

        // Owner and repository come from the fetcher's projectUrl, not from projectName.
        String gitOrg = remoteGitFetcher.getOwner(remoteGitFetcher.projectUrl);
        String gitRepo = remoteGitFetcher.getRepo(remoteGitFetcher.projectUrl);

        GitRefs gitRefs = vcsService.fetchGitRefs(repoKey, null, gitOrg, gitRepo, remoteGitFetcher.vcsGitProvider, null);
        // A TreeMap keeps the tag names sorted. putIfAbsent keeps only the first occurrence of a
        // duplicate tag name, and every tag starts with an empty value.
        TreeMap<String, String> versionsMap = Maps.newTreeMap();
        gitRefs.tags.forEach(tag -> versionsMap.putIfAbsent(tag.name, ""));
        log.debug("Git refs found {} versions for {}", versionsMap.size(), projectName);

        // Let the fetcher add further versions to the map
        remoteGitFetcher.updateVersionMap(versionsMap, repoKey, projectName);
        // The emptiness check below runs after the fetcher's additions, so versions the fetcher
        // adds prevent the branch fallback.
        log.debug("Updated version map contains {} versions for {}", versionsMap.size(), projectName);

        String goListResponse;
        // No versions and no branches leaves nothing to reference, so the request fails as not
        // found.
        if (versionsMap.size() == 0) {
            if (gitRefs.branches.isEmpty()) {
                throw new PackageException(404, "Not found","Not found");
            }
            // If there is no version look for branch version to hold the reference
            log.debug("Versions map is empty, looking for branch version for {}", projectName);
            goListResponse = remoteGitFetcher.fetchBranchVersions(repoKey, projectName);
        } else {
            // Entries reach processVersionsMap in the TreeMap's key order, together with any
            // values the fetcher set.
            List<GoVersion> versionsList =
                    versionsMap.entrySet().stream().map(version -> new GoVersion(version.getKey(), version.getValue()))
                            .collect(Collectors.toList());
            goListResponse = GoVersionUtilities.processVersionsMap(versionsList);
        }
        // Uploads as the system user, from a UTF-8 stream of the same string that is returned, so
        // the cached list and this response match.
        securityService.callAsSystem( () -> uploadService.uploadToVirtualOrRemoteCache(repoKey, listMetadataPath, IOUtils.toInputStream(goListResponse, StandardCharsets.UTF_8)) );
        return goListResponse;
    }
}
