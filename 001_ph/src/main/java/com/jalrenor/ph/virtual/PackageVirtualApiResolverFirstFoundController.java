/*
 * Base for resolvers that stop at the first matching repository: it reports returnCurrentValue and
 * has no merged result, leaving executeApiOnRepo to subclasses.
 */
package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageRepository;

public abstract class PackageVirtualApiResolverFirstFoundController<T extends PackageRepository, U> implements PackageVirtualApiResolverController<T, U> {

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.returnCurrentValue;
    }

    /**
     * Always null: once the first match is returned, there are no collected results to merge.
     */
    @Override
    public U getMergedResult(String virtualRepoKey, PackageRequestContext requestContext) {
        return null;
    }
}
