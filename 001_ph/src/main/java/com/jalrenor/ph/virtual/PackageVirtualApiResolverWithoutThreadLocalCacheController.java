package com.jalrenor.ph.virtual;

import com.jalrenor.ph.repository.PackageRepository;

/**
 * Represents a Resolver strategy for virtual repositories where multiple remote repositories may have the same package.
 */
public interface PackageVirtualApiResolverWithoutThreadLocalCacheController<T extends PackageRepository, U> extends PackageVirtualApiResolverController<T, U> {

    /**
     * Overrides the true default inherited from the resolver interface.
     */
    @Override
    default boolean shouldUseThreadLocalCache() {
        return false;
    }
}
