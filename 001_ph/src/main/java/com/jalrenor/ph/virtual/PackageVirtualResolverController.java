package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * Represents a Resolver strategy for virtual repositories where multiple remote repositories may have the same package.
 *
 */
public interface PackageVirtualResolverController<U> extends PackageVirtualController {

    /**
     * Indicates how to resolve the virtual resolution strategy.
     * If the strategy is determined from the first value found, the returned value should be {@link VirtualResolverState#returnCurrentValue}
     * If the strategy requires priority in the same virtual repository, the returned value should be {@link VirtualResolverState#collectedPriority}
     * If the strategy needs to check all included repositories in the virtual repository, the returned value should be {@link VirtualResolverState#collectedAll}
     * @return A value of VirtualResolverState
     */
    VirtualResolverState getResolverState();

    /**
     * Execute API on each repository. Return the desired content.
     *
     * @return Merged result from all matching local repositories.
     */
    @Nullable
    U getMergedResult(String locallyMatchedVirtualRepoKey, final PackageRequestContext packageRequestContext);

    /**
     *
     * @return {@link VirtualResolutionStrategyType#RESOLVER}
     */
    @Override
    @Nonnull
    default VirtualResolutionStrategyType getVirtualResolutionStrategy(PackageRequestContext packageRequestContext) {
        // Every resolver reports RESOLVER whatever the request context; only mergers need to
        // decide this per request.
        return VirtualResolutionStrategyType.RESOLVER;
    }

    @Override
    default boolean shouldUseThreadLocalCache() {
        // On by default; PackageVirtualApiResolverWithoutThreadLocalCacheController switches it
        // off.
        return true;
    }
}
