/*
 * A fetcher for repositories on GitHub. It builds GitHub REST API URLs, or raw-content URLs, from
 * the owner and repository parsed out of projectUrl. It also turns Go module versions into git
 * revisions, rewrites go.mod responses, and filters a map of versions to timestamps to suit the
 * module that was requested. updateVersionMap tries three filters in order: major version, then
 * sub-module, then root project. The root-project filter may run RemoteGitPullModCommand with this
 * fetcher to read the latest go.mod. Subclasses override getOwner and getRepo to redirect every
 * URL builder at once.
 */
package com.jalrenor.ph.go.command.remote.git.fetcher;

import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.go.command.remote.git.RemoteGitPullModCommand;
import com.jalrenor.ph.go.model.GoCompatibleOptions;
import com.jalrenor.ph.go.model.GoGitProvider;
import com.jalrenor.ph.go.utils.GoResponseUtil;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.extractor.go.extractor.GoVersionUtils;

@SuppressWarnings("squid:S1192")
public class GithubFetcher extends RemoteGitFetcher {

    /**
     * Matches a GitHub VCS url and captures its owner ("org") and repository ("repo"),
     * with or without a ".git" suffix or a trailing slash.
     */
    protected static final String PROTOCOL = "^(http(s)?://github.com/)";
    protected static final String ORG = "(?<org>[^/\\s]+?/)";
    protected static final String REPO = "(?<repo>[^/\\s]+?)(?:\\.git)?/?$";
    protected static final Pattern GITHUB_PATTERN = Pattern.compile(PROTOCOL + ORG + REPO);

    protected static final String GITHUB_REPOS_API = "https://api.github.com/repos/";
    /**
     * The Accept value passed with go.mod downloads, so that GitHub's contents API returns the raw
     * file body.
     */
    protected static final String GITHUB_API_RAW_FILE_CONTENT = "application/vnd.github.VERSION.raw";

    public GithubFetcher(PackageHandlerService packageHandlerService, String projectUrl, PhVcsGitProvider vcsGitProvider) {
        super(packageHandlerService, projectUrl, vcsGitProvider);
    }

    @Override
    public Response overrideModResponse(Response response, String projectName, String version) {
        if (response.getStatus() == 401 || response.getStatus() == 403) {
            //Unauthorized or forbidden responses are reported as not found
            GoUtils.consumeModResponse(response);
            return GoResponseUtil.notFoundResponse();
        }
        // A failure below v2 is replaced by a default go.mod built from projectName, after the
        // original response is consumed; a v2+ failure is returned unchanged.
        if (!HttpUtils.isSuccessfulResponseCode(response.getStatus())
                && !GoVersionUtilities.isMajorVersion2Plus(version)) {
            GoUtils.consumeModResponse(response);
            return GoResponseUtil.defaultGoModResponse(projectName);
        }
        return response;
    }

    @Override
    public String convertVersionToGitRevision(String projectName, String version) {
        // The greedy ".*" makes group 1 everything after the last hyphen:
        // "v0.0.0-20190306000000-610144c28db5" gives "610144c28db5", and "v1.2.3" does not match.
        Pattern versionPattern = Pattern.compile("v\\d+\\.\\d+\\.\\d+-.*-(.*)");
        Matcher versionMatcher = versionPattern.matcher(version);
        if (versionMatcher.matches()) {
            //For versions such as: v0.0.0-20190306000000-610144c28db5
            //We should extract the last suffix
            return versionMatcher.group(1);
        }
        // Plain versions are cleaned and then combined with any sub-module of projectName by
        // GoVersionUtilities.
        return GoVersionUtilities.getCorrectModuleVersionWithSubModule(projectName, GoVersionUtilities.getCleanVersion(version));
    }

    @Override
    public String gitVersionInfo(String path, String version) {
        // Builds the URL that looks up a tag ref by its exact name.
        return GITHUB_REPOS_API +
                getOwner(path) +
                '/' +
                getRepo(path) +
                "/git/refs/tags/" + version;
    }

    @Override
    public String gitCommitsInfo(String path, String sha) {
        // Builds the URL that lists commits from the given sha, one per page.
        return GITHUB_REPOS_API +
                getOwner(path) +
                '/' +
                getRepo(path) +
                "/commits?sha=" +
                sha +
                "&per_page=1";
    }

    @Override
    public String getOwner(String projectUrl) {
        // Returns null when the URL is not a github.com URL matching GITHUB_PATTERN.
        Matcher githubMatcher = GITHUB_PATTERN.matcher(projectUrl);
        if (githubMatcher.matches()) {
            String owner = githubMatcher.group("org");
            return owner.substring(0, owner.length() - 1);
        }
        return null;
    }

    @Override
    public String getRepo(String projectUrl) {
        Matcher githubMatcher = GITHUB_PATTERN.matcher(projectUrl);
        if (githubMatcher.matches()) {
            return githubMatcher.group("repo");
        }
        return null;
    }

    @Override
    public String getModFileAdditionalHeaders() {
        return GITHUB_API_RAW_FILE_CONTENT;
    }

    @Override
    public String zipBallUrl(String remoteUrl, String projectUrl, String version) {
        return GITHUB_REPOS_API +
                getOwner(projectUrl) +
                '/' +
                getRepo(projectUrl) +
                "/zipball/" +
                version;
    }

    @Override
    public String modFileUrl(String projectName, String version) {
        // Sets the go.mod directory inside the repository: for example, version v2.1.0 with
        // compatible naming gives "v2/", and a sub-module in projectName replaces that; gopkg.in
        // projects always read the root.
        String subModule = "";
        if (projectName != null && !projectName.contains(GoGitProvider.Gopkgin.getPrefix())) {
            if (GoVersionUtilities.isMajorVersion2Plus(version) && GoVersionUtilities.isCompatibleGoModuleNaming(projectName, version)) {
                subModule = "v" + GoVersionUtilities.getMajorVersion(version) + "/";
            }
            if (StringUtils.isNotEmpty(GoVersionUtils.getSubModule(projectName))) {
                subModule = GoVersionUtils.getSubModule(projectName) + "/";
            }
        }
        // The owner and repository come from the fetcher's projectUrl, not from projectName.
        String owner = getOwner(projectUrl);
        String gitRepo = getRepo(projectUrl);
        // The property defaults to false, which gives the contents API URL with "?ref=version";
        // when it is true, the raw URL is owner/repo/version/path on raw.githubusercontent.com.
        boolean useGithubRaw = systemPropsService.getBooleanValue("go.github.useRaw", false);
        return useGithubRaw? String.join("/", "https://raw.githubusercontent.com", owner, gitRepo, version, subModule + "go.mod"):
                GITHUB_REPOS_API + owner + '/' + gitRepo + "/contents/" + subModule + "go.mod?ref=" + version;
    }

    @Override
    public void updateVersionMap(final TreeMap<String, String> versionsMap, String repoKey, String projectName) {
        // Filters the versions according to the kind of module requested: major version, sub module or root project.
        if (versionsMap.size() == 0) {
            // An empty map returns early; updateVersionsMapOfRootProject calls lastKey, which
            // throws on an empty TreeMap.
            return;
        }
        // Short-circuits: the sub-module filter runs only when the project is below v2, and the
        // root filter only when neither earlier filter applied.
        if (!updateVersionsMapWithV2MajorVersion(versionsMap, projectName) && !updateVersionsMapWithSubModule(versionsMap, projectName)) {
            updateVersionsMapOfRootProject(versionsMap, repoKey, projectName);
        }
    }

    /**
     * For a project ending "/v3", keeps v3.0.1 and drops v2.5.0 and v1.0.0; returns true for any
     * project major of 2 or more, even when the map ends up empty.
     */
    private boolean updateVersionsMapWithV2MajorVersion(SortedMap<String, String> versionsMap, String projectName) {
        boolean updated = false;
        int projectMajorVersion = GoVersionUtilities.getMajorProjectVersion(projectName);
        if (projectMajorVersion >= 2) {
            versionsMap.entrySet().removeIf(versionTimestamp -> {
                int majorVersion = GoVersionUtilities.getMajorVersion(versionTimestamp.getKey());
                return projectMajorVersion != majorVersion;
            });
            updated = true;
        }
        return updated;
    }

    private boolean updateVersionsMapWithSubModule(TreeMap<String, String> versionsMap, String projectName) {
        boolean updated = false;
        Matcher compatibleNaming = GoVersionUtilities.COMPATIBLE_PATTERN.matcher(projectName);
        // Projects with compatible major naming are left to the other filters.
        if (!compatibleNaming.matches()) {
            String subModuleName = GoVersionUtils.getSubModule(projectName);
            if (StringUtils.isNotBlank(subModuleName)) {
                // If this project do have sub module in name, we need to filter out other sub modules.
                Map<String, String> toAdd = Maps.newHashMap();
                Iterator<Map.Entry<String, String>> it = versionsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> versionTimestamp = it.next();
                    String version = versionTimestamp.getKey();
                    // For sub-module "sub", the key "sub/v1.2.0" is re-added later as "v1.2.0",
                    // while every key not starting with "v0.0.0-" is removed, including
                    // "sub/v1.2.0" itself and root tags such as "v1.0.0".
                    if (version.startsWith(subModuleName + "/v")) {
                        //Add modules of the submodule to the map
                        toAdd.put(version.replace(subModuleName + "/", ""), versionTimestamp.getValue());
                    }
                    if (!version.startsWith("v0.0.0-")) {
                        //Remove all modules that are not of the submodule.
                        it.remove();
                    }
                }
                // The additions wait until the loop ends, because putting entries into the map
                // while iterating it would break the iterator.
                versionsMap.putAll(toAdd);
                updated = true;
            }
        }
        return updated;
    }

    private void updateVersionsMapOfRootProject(TreeMap<String, String> versionsMap, String repoKey, String projectName) {
        // Caches the isIncompatibleModule result for each major version, so each major is checked
        // only once.
        Map<Integer, GoCompatibleOptions> inCompatibleMajorVersionsMap = new HashMap<>();
        // Walks keys in descending string order, so every "vN" tag with N of 2 or more comes
        // before the "v0.0.0-" pseudo-versions, and the cache is filled before the lazy check
        // reads it.
        Iterator<Map.Entry<String, String>> it = versionsMap.descendingMap().entrySet().iterator();
        Map<String, String> toAdd = Maps.newHashMap();
        // Null means not yet computed; the check runs at most once, at the first pseudo-version.
        Boolean haveV2MajorInRoot = null;
        // Taken before the loop starts removing entries.
        String latestVersion = versionsMap.lastKey();
        BooleanSupplier isV2MajorInRootFunction = () -> {
            // Skips the download when any checked major is already known to be v2-compatible in
            // the root project.
            if (inCompatibleMajorVersionsMap.values().stream().noneMatch(GoCompatibleOptions::isV2CompatibleInRootProject)) {
                Response response;
                try {
                    RemoteGitPullModCommand pullModCommand = new RemoteGitPullModCommand(packageHandlerService, this);
                    // A null httpMethod takes the GET path; the go.mod of the latest version must
                    // declare projectName followed by "/vN" for the check to pass.
                    response = pullModCommand.pullModFile(repoKey, projectName, latestVersion, null);
                } catch (PackageException e) {
                    //If the go.mod file could not be downloaded, treat it as not found
                    response = GoResponseUtil.notFoundResponse();
                }
                return GoUtils.isModFileOfGivenModule(GoUtils.getContentOfInternalGoRequest(response), projectName + "/v\\d+");
            }
            // Already reached the conclusion of v2 in root project with other major version compatible.
            return true;
        };

        while (it.hasNext()) {
            Map.Entry<String, String> versionTimestamp = it.next();
            String version = versionTimestamp.getKey();
            int majorVersion = GoVersionUtilities.getMajorVersion(version);
            // Every major of 2 or more leaves the root listing; "v3.1.0" comes back as
            // "v3.1.0+incompatible" when major 3 was judged incompatible.
            if (majorVersion >= 2) {
                inCompatibleMajorVersionsMap.computeIfAbsent(majorVersion,
                        integer -> isIncompatibleModule(repoKey, projectName, version));

                if (inCompatibleMajorVersionsMap.get(majorVersion).isIncompatible()) {
                    toAdd.put(version + "+incompatible", versionTimestamp.getValue());
                }
                //Versions of major version >= 2 are removed from the root project
                it.remove();
            } else if (version.startsWith("v0.0.0-")) {
                if (haveV2MajorInRoot == null) {
                    haveV2MajorInRoot = isV2MajorInRootFunction.getAsBoolean();
                }
                // Pseudo-versions are dropped once the root go.mod is found to declare a "/vN"
                // module path.
                if (haveV2MajorInRoot) {
                    it.remove();
                }
            }
        }
        versionsMap.putAll(toAdd);
    }
}
