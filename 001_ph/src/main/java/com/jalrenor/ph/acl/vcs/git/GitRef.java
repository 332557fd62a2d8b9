package com.jalrenor.ph.acl.vcs.git;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A branch or tag of a git repository, as its ref advertisement lists it.
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class GitRef {
    /** The branch or tag name, without refs/heads/ or refs/tags/. */
    public String name;
    /** The object the ref points at (for an annotated tag, the tag object). */
    public String commitId;
    public boolean isBranch;
    /** The branch the repository's HEAD points at. */
    public boolean isDefaultBranch;

    /** The file name of this ref's source archive: {@code <repoOrUserOrg>-<name>.<ext>}. */
    public String filename(String repoOrUserOrg, String ext) {
        return repoOrUserOrg + "-" + name + "." + ext;
    }
}
