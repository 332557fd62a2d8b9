package com.jalrenor.ph.acl.resource;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The VCS API commands, by the action segment of their URL ({@code /api/vcs/<action>/<repoKey>/...}). */
@Getter
@RequiredArgsConstructor
public enum SubResourceCommandsName {
    TAGS_API("tags"),
    BRANCHES_API("branches"),
    REFS_API("refs"),
    DOWNLOAD_BRANCH_API("downloadBranch"),
    DOWNLOAD_TAG_API("downloadTag"),
    DOWNLOAD_BRANCH_FILE_API("downloadBranchFile"),
    DOWNLOAD_RELEASE_API("downloadRelease"),
    DOWNLOAD_TAG_FILE_API("downloadTagFile"),
    DOWNLOAD_COMMIT_API("downloadCommit");

    private final String value;

    /** Returns null when {@code command} names no command. */
    public static SubResourceCommandsName fromCommandWithNullable(String command) {
        for (SubResourceCommandsName name : values()) {
            if (name.value.equals(command)) {
                return name;
            }
        }
        return null;
    }
}
