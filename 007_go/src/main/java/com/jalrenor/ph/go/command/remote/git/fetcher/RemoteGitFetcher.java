/*
 * Base for fetchers that read Go module metadata from a remote git host over HTTP; subclasses
 * supply the zip ball, go.mod, ref and commit URLs, the owner and repo parsing, and the response
 * overrides. Every request goes through artifactService.executeRemoteHttpRequest with the caller's
 * repoKey. tagInfo resolves a version to a git ref and then to its commit, while branchInfo and
 * fetchBranchVersions go straight to commit lookups. fetchBranchVersions turns each branch into a
 * v0.0.0 pseudo-version. isIncompatibleModule hands this fetcher to RemoteGitPullModCommand to
 * probe for go.mod files.
 */
package com.jalrenor.ph.go.command.remote.git.fetcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.vcs.git.GitRef;
import com.jalrenor.ph.go.command.remote.git.RemoteGitPullModCommand;
import com.jalrenor.ph.go.model.GoCompatibleOptions;
import com.jalrenor.ph.go.model.GoGitProvider;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.model.git.CommitInfo;
import com.jalrenor.ph.go.model.git.GoGitRef;
import com.jalrenor.ph.go.utils.GoResponseUtil;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.service.PackageHandlerVcsService;
import com.jalrenor.ph.util.HttpUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.jfrog.build.extractor.go.extractor.GoVersionUtils;
import org.jfrog.common.JsonUtils;

@Slf4j
public abstract class RemoteGitFetcher {
    /**
     * Matches a pseudo-version and captures what follows its last hyphen; for
     * v0.0.0-20200102030405-abcdef123456 the greedy .* stops before the final hyphen, so group 1
     * is abcdef123456.
     */
    public static final String BRANCH_VERSION = "v\\d+\\.\\d+\\.\\d+-.*-(.*)";
    /**
     * Prefix of the pseudo-versions that fetchBranchVersions builds for branches.
     */
    public static final String BRANCH_REF_PREFIX = "v0.0.0-";
    public static final String GO_CACHE_DIR = ".go";
    /**
     * Used as both message fields of the 404 PackageException thrown when no branch versions
     * remain.
     */
    public static final String NOT_FOUND = "Not found";

    public final String projectUrl;

    public final PhVcsGitProvider vcsGitProvider;
    protected final PackageHandlerArtifactService artifactService;
    protected final PackageHandlerService packageHandlerService;
    protected final PackageHandlerVcsService vcsService;
    protected final PackageHandlerSystemPropsService systemPropsService;
    protected final PackageHandlerUploadService uploadService;

    /**
     * Each service is read from packageHandlerService once here; artifactService is its download
     * service, which carries every remote HTTP call below.
     */
    protected RemoteGitFetcher(PackageHandlerService packageHandlerService, String projectUrl,
                               PhVcsGitProvider vcsGitProvider) {
        this.packageHandlerService = packageHandlerService;
        this.vcsService = packageHandlerService.vcsService();
        this.systemPropsService = packageHandlerService.systemPropsService();
        this.uploadService = packageHandlerService.uploadService();
        this.artifactService = packageHandlerService.downloadService();
        this.projectUrl = projectUrl;
        this.vcsGitProvider = vcsGitProvider;
    }

    public String getModFileAdditionalHeaders() {
        return null;
    }

    /**
     * Hook that fetchBranchVersions calls after building its pseudo-version map and before the
     * empty check; the default keeps every entry, while GoPkgInFetcher drops versions by major
     * version.
     */
    public void updateVersionMap(TreeMap<String, String> versionsMap, String repoKey, String projectName) {

    }

    public abstract String zipBallUrl(String projectRepoRoot, String projectName, String version);

    public abstract String modFileUrl(String projectRepoRoot, String version);

    public abstract String convertVersionToGitRevision(String projectName, String version);

    public abstract Response overrideModResponse(Response response, String projectName, String version);

    public abstract String gitVersionInfo(String modPath, String version);

    public abstract String gitCommitsInfo(String modPath, String version);

    public abstract String getOwner(String path);

    public abstract String getRepo(String path);

    /**
     * Only a lookup returning exactly one commit gives a result; an empty list or several commits
     * yield null. The GoVersion takes the returned sha first and the requested commit string
     * second.
     */
    public GoVersion branchInfo(String repoKey, String commit) {
        List<CommitInfo> goGitCommit = getSpecificCommitInfo(repoKey, commit);
        if (goGitCommit != null && goGitCommit.size() == 1) {
            String name = goGitCommit.get(0).getSha();
            String date = goGitCommit.get(0).getCommit().getCommitter().getDate();
            return new GoVersion(name, commit, date);
        } else {
            return null;
        }
    }

    public GoVersion tagInfo(String repoKey, String projectName, String version) {
        // The version is cleaned and adjusted for a sub-module before the ref lookup, but the
        // returned GoVersion keeps the caller's original version string.
        String correctVersion = GoVersionUtilities.getCorrectModuleVersionWithSubModule(projectName,
                GoVersionUtils.getCleanVersion(version));
        // Passes projectUrl as the repo root, so the subclass's gitVersionInfo builds the ref URL
        // from it.
        GoGitRef ref = getGitRefOfSpecificVersion(repoKey, projectUrl, correctVersion);
        if (ref != null && ref.refObject != null) {
            // The commit list is fetched for the sha the ref points at, and only its first entry
            // is used.
            List<CommitInfo> commits = getSpecificCommitInfo(repoKey, ref.refObject.getSha());
            if (commits == null || commits.isEmpty()) {
                log.error("no commits");
                return null;
            }
            return new GoVersion(commits.get(0).getSha(), version, commits.get(0).getCommit().getCommitter().getDate());
        } else {
            return null;
        }
    }

    public GoGitRef getGitRefOfSpecificVersion(String repoKey, String projectRepoRoot, String version) {
        // Returns null for a missing response, any status other than 200, or any exception while
        // requesting or parsing; only a 200 body is read as a GoGitRef.
        HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(gitVersionInfo(projectRepoRoot, version)));
        try (CloseableHttpResponse response = artifactService.executeRemoteHttpRequest(repoKey, getMethod)) {
            if (response == null) {
                log.info("Response not valid, couldn't get refs for {}, version {}", projectRepoRoot, version);
                return null;
            }
            int httpStatus = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == httpStatus) {
                try (InputStream stream = response.getEntity().getContent()) {
                    return JsonUtils.getInstance().readValue(stream, GoGitRef.class);
                }
            } else {
                log.info("Couldn't get git refs of module {} for version {}  with status {}, {}", projectRepoRoot,
                        version, httpStatus, response.getStatusLine().getReasonPhrase());
            }
        } catch (Exception e) {
            log.error("Couldn't get git refs of module {}  for version {}", projectRepoRoot, version, e);
        }
        return null;
    }

    public List<CommitInfo> getSpecificCommitInfo(String repoKey, String sha) {
        // Unlike getGitRefOfSpecificVersion, the URL is built from the projectUrl field rather
        // than a parameter; failures here yield an empty list, not null.
        HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(gitCommitsInfo(projectUrl, sha)));
        log.debug("Fetching commit info from {}", getMethod.getURI());
        try (CloseableHttpResponse response = artifactService.executeRemoteHttpRequest(repoKey, getMethod)) {
            if (response == null) {
                log.info("response not valid, couldn't get commit {} for module {}", sha, projectUrl);
                return Collections.emptyList();
            }
            int httpStatus = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == httpStatus) {
                try (InputStream stream = response.getEntity().getContent()) {
                    // The body is read whole as UTF-8 and then parsed as a JSON array of
                    // CommitInfo.
                    String content = IOUtils.toString(stream, StandardCharsets.UTF_8);
                    return JsonUtils.getInstance().readValueRef(content, new TypeReference<List<CommitInfo>>() {
                    });
                }
            } else {
                log.info("Couldn't retrieve a commit hash for module {} with status {}, {}", projectUrl, httpStatus,
                        response.getStatusLine().getReasonPhrase());
            }
        } catch (Exception e) {
            log.error("Couldn't retrieve a commit hash for sha '{}': {}", sha, e.getMessage());
            log.debug("", e);
        }
        return Collections.emptyList();
    }

    public boolean skipTagInfo(String projectName, String version, boolean incompatible) {
        // True when the project name and version don't form compatible module naming and the
        // caller hasn't marked the version incompatible; e.g. incompatible naming with
        // incompatible=true gives false.
        return !GoVersionUtilities.isCompatibleGoModuleNaming(projectName, version) && !incompatible;
    }

    /**
     * Checks whether a module version is incompatible. A version is incompatible if it has the suffix
     * '+incompatible', or if its go.mod file is found neither under the major version sub path
     * nor in the root of the module.
     * Modules with compatible naming and gopkg.in modules are not checked.
     *
     * @param repoKey     repoKey
     * @param projectName module name
     * @param version     version
     * @return the compatibility options of the module
     */
    public GoCompatibleOptions isIncompatibleModule(String repoKey, String projectName, String version) {
        log.debug("Checking if Go module '{}/@v/{}' at repo {} is incompatible", projectName, version, repoKey);
        // Starts as compatible; only the branches below can set incompatible or
        // majorVersionInRoot.
        GoCompatibleOptions goCompatibleOptions = new GoCompatibleOptions(false);
        // gopkg.in modules are not checked here
        if (!GoVersionUtilities.isCompatibleGoModuleNaming(projectName, version) &&
                !projectName.contains(GoGitProvider.Gopkgin.getPrefix())) {
            // A +incompatible suffix settles the case without any network call.
            if (version.endsWith("+incompatible")) {
                goCompatibleOptions.setIncompatible(true);
                log.debug("Go module {}/@v/{} at repo {} is incompatible", projectName, version, repoKey);
                return goCompatibleOptions;
            }
            Response modFileResponse;
            // The first probe asks for go.mod at HEAD under the major-version sub path name.
            String v2projectName = GoVersionUtilities.getProjectNameForV2Module(projectName, version);
            try {
                log.debug("Pulling go.mod file for {}/@v/{} at repo {} to determine if the module is incompatible",
                        v2projectName, version, repoKey);
                RemoteGitPullModCommand pullModCommand = new RemoteGitPullModCommand(packageHandlerService, this);
                modFileResponse = pullModCommand.pullModFile(repoKey, v2projectName, version, "HEAD");
            } catch (PackageException p) {
                // allow not found when getting the go.mod file, to validate whether the go.mod file should be in root or the module is incompatible.
                modFileResponse = GoResponseUtil.notFoundResponse();
            }
            // Only 410 or 404 lead to the root check; any other status, success or error, leaves
            // the module marked compatible.
            if (modFileResponse.getStatus() == HttpStatus.SC_GONE || modFileResponse.getStatus() == HttpStatus.SC_NOT_FOUND) {
                // if projectName already ends in .v2(+) we get a 404 if we search for .v2.v2,
                // so we create a new string called v2projectName which only appends .v2
                // only if projectName doesn't already end in .v2(+)
                RemoteGitPullModCommand pullModCommand = new RemoteGitPullModCommand(packageHandlerService, this);
                Response rootModResponse = pullModCommand.pullModFileOfV2CompatibleModuleInRoot(repoKey, v2projectName, version);
                // A successful root go.mod means the major version lives in the root, so the two
                // flags set below are always opposite.
                boolean incompatibleModule = !HttpUtils.isSuccessfulResponseCode(rootModResponse.getStatus());
                GoUtils.consumeModResponse(rootModResponse);
                goCompatibleOptions.setIncompatible(incompatibleModule);
                goCompatibleOptions.setMajorVersionInRoot(!incompatibleModule);
            }
            // The first response is consumed only after the root probe, on every path through this
            // block, including the not-found response built in the catch.
            GoUtils.consumeModResponse(modFileResponse);
        }
        log.debug("Is go module {}/@v/{} at repo {} incompatible?:{}", projectName, version, repoKey,
                goCompatibleOptions.isIncompatible());
        return goCompatibleOptions;
    }

    @Nonnull
    public String fetchBranchVersions(String repoKey, String projectName) throws PackageException {
        // Owner and repo come from projectUrl via the subclass parsers; a null from either is
        // passed on to getBranches as it is.
        String gitOrg = getOwner(projectUrl);
        String gitRepo = getRepo(projectUrl);
        Set<GitRef> branches = vcsService.getBranches(repoKey, gitOrg, gitRepo);
        TreeMap<String, String> versionsMap = Maps.newTreeMap();
        for (GitRef branch : branches) {
            List<CommitInfo> goGitCommit = getSpecificCommitInfo(repoKey, branch.commitId);
            if (goGitCommit != null && !goGitCommit.isEmpty()) {
                String time = goGitCommit.get(0).getCommit().getCommitter().getDate();
                // Keeps only the digits of the committer date, so 2020-01-02T03:04:05Z becomes
                // 20200102030405 and the version reads v0.0.0-20200102030405-<short sha>.
                String date = time.replaceAll("\\D+", "");
                String shortSha = GoVersionUtilities.shortenSha(goGitCommit.get(0).getSha());
                String version = BRANCH_REF_PREFIX + date + "-" + shortSha;
                // Branches on the same commit produce the same key, and putIfAbsent keeps the
                // first one; the TreeMap orders keys as strings.
                versionsMap.putIfAbsent(version, time);
            } else {
                log.error("Something went wrong when fetching {} information. This branch will not be added to " +
                        "List of versions returned to the client", branch.name);
            }
        }
        updateVersionMap(versionsMap, repoKey, projectName);

        // Checked after updateVersionMap, so a map emptied by that filter also ends in the 404
        // PackageException.
        if (versionsMap.size() == 0) {
            throw new PackageException(HttpStatus.SC_NOT_FOUND, NOT_FOUND, NOT_FOUND);
        }

        // Each entry becomes a GoVersion of pseudo-version and raw committer date, in the map's
        // sorted order, before processVersionsMap formats the response.
        List<GoVersion> versionsList = versionsMap.entrySet().stream().
                map(version -> new GoVersion(version.getKey(), version.getValue()))
                .collect(Collectors.toList());
        String versionsResponse = GoVersionUtilities.processVersionsMap(versionsList);
        return versionsResponse;
    }

}
