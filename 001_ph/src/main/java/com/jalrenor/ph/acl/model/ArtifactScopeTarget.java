package com.jalrenor.ph.acl.model;

import lombok.Value;

/** What a scoped token grants access to: a repository, or a path in it. */
@Value
public class ArtifactScopeTarget {
    String repoKey;
    /** Null for the whole repository. */
    String path;

    public static ArtifactScopeTarget ofRepo(String repoKey) {
        return new ArtifactScopeTarget(repoKey, null);
    }
}
