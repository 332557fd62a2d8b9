/*
 * Delegates heavy-query caching to the injected PackageHeavyQueryCacheService: get passes the
 * callable, result class and config through and returns its result, and evict forwards the type
 * and arguments. Lombok's NonNull makes each method throw NullPointerException when a marked
 * argument is null.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageHeavyQueryCacheConfig;
import com.jalrenor.ph.acl.service.PackageHeavyQueryCacheService;

import java.util.concurrent.Callable;

import lombok.NonNull;

public class PackageHandlerHeavyQueryCacheServiceImpl implements PackageHandlerHeavyQueryCacheService {
    private PackageHeavyQueryCacheService heavyQueryCacheService;

    public PackageHandlerHeavyQueryCacheServiceImpl(PackageHeavyQueryCacheService heavyQueryCacheService) {
        this.heavyQueryCacheService = heavyQueryCacheService;
    }

    @Override
    public <T> T get(@NonNull Callable<T> callable, @NonNull Class<T> clazz, @NonNull PackageHeavyQueryCacheConfig hqcConfig) {
        return heavyQueryCacheService.get(callable, clazz, hqcConfig);
    }

    @Override
    public void evict(@NonNull String hqcType, @NonNull Object... args) {
        heavyQueryCacheService.evict(hqcType, args);
    }
}
