package com.jalrenor.ph.acl.vcs.configuration;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The git hosting a VCS remote repository points at. The download URL forms per provider are in
 * {@link com.jalrenor.ph.acl.vcs.VcsUrlBuilder}.
 */
@Getter
@RequiredArgsConstructor
public enum PhVcsGitProvider {
    GITHUB("GitHub", ""),
    GITHUBENTERPRISE("GitHub Enterprise", ""),
    GITLAB("GitLab", ""),
    BITBUCKET("Bitbucket", ""),
    /** Bitbucket Server with the archive REST API. */
    STASH("Bitbucket Server", "scm/"),
    /** Bitbucket Server before the archive REST API, serving archives through the archive servlet plugin. */
    OLDSTASH("Bitbucket Server (archive plugin)", "scm/"),
    GOOGLESOURCE("Google Source", ""),
    /** Another repository manager's VCS remote repository (a smart remote), reached through its VCS REST API. */
    ARTIFACTORY("Smart remote repository", "");

    private final String prettyText;
    /** Prefix of {@code <org>/<repo>.git/info/refs?service=git-upload-pack}, relative to the remote repository URL. */
    private final String refsPrefix;

    /** Headers the archive and file downloads need; none of the providers needs extra ones. */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }
}
