package com.jalrenor.ph.acl.virtual.resolution;

import com.jalrenor.ph.virtual.PackageMetadataRow;

/**
 * A {@link PackageVirtualApiResolver} whose rows are package metadata of type {@code T}.
 */
public interface PackageVirtualController<T extends PackageMetadataRow> extends PackageVirtualApiResolver {

    /** Whether metadata merged for {@code path} is kept in the virtual repository's cache. */
    default boolean shouldCacheMergedMetadata(String virtualRepoKey, String path) {
        return true;
    }
}
