package com.jalrenor.ph.acl.vcs.git;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tags and branches of a git repository, in the order of its ref advertisement.
 */
public class GitRefs {
    public Set<GitRef> tags = new LinkedHashSet<>();
    public Set<GitRef> branches = new LinkedHashSet<>();
}
