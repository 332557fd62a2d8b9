package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageHeavyQueryCacheConfig;

import java.util.concurrent.Callable;

import lombok.NonNull;

/**
 * Cache for heavy queries, configured per cache by a {@link PackageHeavyQueryCacheConfig}.
 */
public interface PackageHandlerHeavyQueryCacheService {

    /**
     * Returns the cached value for the given query, or invokes {@code query} and stores
     * the result.
     *
     * @param query       the heavy call to run on cache miss
     * @param resultType  declared return type
     * @param config      cache config this query belongs to
     * @return            the cached or freshly-computed value
     */
    <T> T get(@NonNull Callable<T> query, @NonNull Class<T> resultType,
              @NonNull PackageHeavyQueryCacheConfig config);

    /**
     * Drops the entries of the given cache for the given parameters.
     */
    void evict(@NonNull String cacheName, @NonNull Object... parameters);
}
