package com.jalrenor.ph.acl.vcs;

import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Download URLs of the git providers. A URL is relative to the remote repository's URL (the provider's web root,
 * e.g. https://github.com/) unless it is absolute. {@code repo} and {@code filePath} come already encoded where the
 * provider wants them so (GitLab).
 */
@UtilityClass
public class VcsUrlBuilder {

    private static final String GITHUB_API = "https://api.github.com/";
    private static final String GITHUB_ENTERPRISE_API = "api/v3/";
    private static final String GITLAB_PROJECTS_API = "api/v4/projects/";
    private static final String ZIP = "zip";
    private static final String ZIPBALL = "zipball";

    /** The source archive of {@code ref} (a branch, tag or commit) in the format {@code fileExt} (zip, tar.gz, ...). */
    public String repositoryDownloadUrl(PhVcsGitProvider provider, String userOrg, String repo, String ref, String fileExt) {
        return switch (provider) {
            case GITHUB -> String.join("/", userOrg, repo, "archive", ref + "." + fileExt);
            case GITHUBENTERPRISE -> GITHUB_ENTERPRISE_API + String.join("/", "repos", userOrg, repo,
                    ZIP.equals(fileExt) ? ZIPBALL : "tarball", ref);
            case GITLAB -> GITLAB_PROJECTS_API + userOrg + "%2F" + repo + "/repository/archive." + fileExt + "?sha=" + ref;
            case BITBUCKET -> String.join("/", userOrg, repo, "get", ref + "." + fileExt);
            case STASH -> "rest/api/latest/projects/" + userOrg + "/repos/" + repo + "/archive?at=" + ref + "&format=" + fileExt;
            case OLDSTASH -> "plugins/servlet/archive/projects/" + userOrg + "/repos/" + repo + "?at=" + ref + "&format=" + fileExt;
            case GOOGLESOURCE -> repoPath(userOrg, repo) + "/+archive/" + ref + "." + fileExt;
            case ARTIFACTORY -> repoPath(userOrg, repo) + "/" + ref + "?ext=" + fileExt;
        };
    }

    /** The source archive of a release; {@code archiveKind} is "tarball" or "zipball". */
    public String releaseArchiveUrl(PhVcsGitProvider provider, String userOrg, String repo, String releaseVersion, String archiveKind) {
        return switch (provider) {
            case GITHUB -> String.join("/", userOrg, repo, archiveKind, releaseVersion);
            case GITHUBENTERPRISE -> GITHUB_ENTERPRISE_API + String.join("/", "repos", userOrg, repo, archiveKind, releaseVersion);
            default -> repositoryDownloadUrl(provider, userOrg, repo, releaseVersion, ZIPBALL.equals(archiveKind) ? ZIP : "tar.gz");
        };
    }

    /** One file of the repository at {@code ref}. */
    public String resourceDownloadUrl(PhVcsGitProvider provider, String userOrg, String repo, String filePath, String ref) {
        return switch (provider) {
            case GITLAB -> GITLAB_PROJECTS_API + userOrg + "%2F" + repo + "/repository/files/" + filePath + "/raw?ref=" + ref;
            case STASH, OLDSTASH -> "projects/" + userOrg + "/repos/" + repo + "/raw/" + filePath + "?at=" + ref;
            default -> String.join("/", userOrg, repo, "raw", ref, filePath);
        };
    }

    /**
     * The provider's REST resource {@code <releasesSegment>/<release>} of a repository, e.g. the JSON of the
     * latest release ({@code releases/latest}).
     */
    public String releaseDownloadUrl(PhVcsGitProvider provider, String userOrg, String repo, String release, String releasesSegment) {
        String api = switch (provider) {
            case GITHUB -> GITHUB_API;
            case GITHUBENTERPRISE -> GITHUB_ENTERPRISE_API;
            default -> "";
        };
        return api + String.join("/", "repos", userOrg, repo, releasesSegment, release);
    }

    private String repoPath(String userOrg, String repo) {
        return StringUtils.isBlank(repo) ? userOrg : userOrg + "/" + repo;
    }
}
