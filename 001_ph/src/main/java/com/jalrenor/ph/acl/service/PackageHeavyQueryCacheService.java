package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.model.PackageHeavyQueryCacheConfig;

import java.util.concurrent.Callable;

/**
 * The host's cache for results of expensive queries. Implemented by the host.
 */
public interface PackageHeavyQueryCacheService {

    /** The cached result, or the result of {@code callable}, which is then cached as {@code hqcConfig} says. */
    <T> T get(Callable<T> callable, Class<T> clazz, PackageHeavyQueryCacheConfig hqcConfig);

    void evict(String hqcType, Object... args);
}
