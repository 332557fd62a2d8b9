/*
 * Combines metadata merging with per-sub-repository traversal for a given metadata row type.
 */
package com.jalrenor.ph.virtual;

public interface PackageVirtualRepoMetadataMergerTraversable<T extends PackageMetadataRow>
        extends PackageVirtualRepoMetadataMergerController<T>, PackageVirtualControllerTraversable {
}
