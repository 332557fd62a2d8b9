package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nonnull;

/**
 * Represents either a Resolver or Merger strategy for virtual repositories where multiple remote repositories may have the same package.
 */
public interface PackageVirtualController {

    /**
     * Defines the controller as a Resolver (getting content of a package from 1 remote repo) or Merger (unifying the results from all remote repos).
     *
     * @return {@link VirtualResolutionStrategyType}
     */
    @Nonnull
    VirtualResolutionStrategyType getVirtualResolutionStrategy(final PackageRequestContext packageRequestContext);

    /**
     * Both resolver and merger interfaces default this to true; only the without-cache resolver
     * interface turns it off.
     */
    boolean shouldUseThreadLocalCache();
}
