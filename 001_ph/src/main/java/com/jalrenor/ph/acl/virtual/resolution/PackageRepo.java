package com.jalrenor.ph.acl.virtual.resolution;

import java.io.InputStream;

/**
 * A repository as the host describes it: its key, kind and, for a virtual repository's members, whether it
 * takes part in priority resolution.
 */
public interface PackageRepo {

    String getKey();

    boolean isRemote();

    boolean isLocal();

    boolean isVirtual();

    /** True for the cache of a remote repository. */
    boolean isCache();

    /** The upstream URL of a remote repository. */
    String getBaseUrl();

    InputStream getFileContent(String path);

    /** A hit in a priority repository ends a collectedPriority traversal at the first non-priority repository. */
    boolean isPriorityResolution();
}
