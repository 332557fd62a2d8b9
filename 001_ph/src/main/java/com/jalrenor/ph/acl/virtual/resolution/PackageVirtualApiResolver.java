package com.jalrenor.ph.acl.virtual.resolution;

import com.jalrenor.ph.virtual.VirtualResolverState;

import org.talleto.common.resource.BaseResource;

/**
 * Steers the traversal of a virtual repository's members: how many hits are wanted and what is answered at the end.
 */
public interface PackageVirtualApiResolver {

    /**
     * @return {@link VirtualResolverState#returnCurrentValue} (the default) to stop at the first hit, or a
     * collecting state to visit more members and answer with {@link #overrideResource}
     */
    default VirtualResolverState getResolverState() {
        return VirtualResolverState.returnCurrentValue;
    }

    /**
     * The resource answered once the members were visited (e.g. a result merged from several of them);
     * null when there is none.
     */
    default BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        return null;
    }
}
