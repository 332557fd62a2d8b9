package com.jalrenor.ph.acl.virtual.resolution;

import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;

import org.talleto.common.resource.BaseResource;

/**
 * Lets the host hand the resolution of a path in a virtual repository to the package handlers.
 */
public interface PackageVirtualResolutionAdapter {

    /** Whether the handlers resolve paths of this virtual repository. */
    boolean shouldUsePackageVirtualResolution(String virtualRepoKey);

    /** The resource the virtual repository answers for the context path. */
    BaseResource getItemInfoFromVirtual(PackageRepo virtualRepo, PackageRequestContext context)
            throws PackageVirtualTraversalException;
}
