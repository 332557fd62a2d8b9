package com.jalrenor.ph.acl.vcs.models;

import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.vcs.git.GitRefs;

import lombok.Getter;
import lombok.Setter;

/**
 * One VCS request: the remote repository, the git repository ({@code userOrg}/{@code repo}) and, for a download,
 * the ref and the properties to set on the cached archive. {@link #getRefs()} caches the repository's refs once read.
 */
@Getter
public class VcsInfo {
    private final String repoKey;
    private final String userOrg;
    private final String repo;
    private final String refName;
    private final String properties;
    private final boolean tag;
    private final PhVcsGitProvider provider;
    @Setter
    private GitRefs refs;

    public VcsInfo(String repoKey, String userOrg, String repo, PhVcsGitProvider provider) {
        this(repoKey, userOrg, repo, null, null, false, provider);
    }

    public VcsInfo(String repoKey, String userOrg, String repo, String refName, String properties, boolean isTag,
                   PhVcsGitProvider provider) {
        this.repoKey = repoKey;
        this.userOrg = userOrg;
        this.repo = repo;
        this.refName = refName;
        this.properties = properties;
        this.tag = isTag;
        this.provider = provider;
    }
}
