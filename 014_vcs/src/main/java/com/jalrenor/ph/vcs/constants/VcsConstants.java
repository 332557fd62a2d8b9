/*
 * Holds string constants for the VCS module: endpoint and path parts, the action names the
 * interceptor recognises when rewriting paths, and host names used to pick request headers.
 */
package com.jalrenor.ph.vcs.constants;

import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class VcsConstants {

    public static final String VCS_ENDPOINT = "vcs";
    public static final String BRANCHES = "/branches";
    public static final String TAGS = "/tags";

    /**
     * Set.of yields an immutable set and throws at class initialisation if a name is listed twice.
     */
    public static final Set<String> ACTIONS = Set.of("refs", "tags", "downloadTag", "downloadTagFile", "branches", "downloadBranch", "downloadBranchFile", "downloadCommit");
    public static final String VCS_REQUEST = "/artifactory/api/vcs/";
    public static final String GITHUB = "github.com";
    public static final String BITBUCKET = "bitbucket.org";
}
