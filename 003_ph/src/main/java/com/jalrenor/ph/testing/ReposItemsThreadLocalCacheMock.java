package com.jalrenor.ph.testing;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.threadlocal.cache.FallbackSupplier;
import org.talleto.threadlocal.cache.NodeExistsSupplier;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;
import org.talleto.threadlocal.cache.RepositoryNameProvider;
import org.talleto.threadlocal.cache.SupplierWithError;
import org.talleto.threadlocal.cache.SupplierWithLimit;

@NoArgsConstructor
@Slf4j
public class ReposItemsThreadLocalCacheMock implements ReposItemsThreadLocalCache {
    /**
     * Per-thread map from query key to a map from repository name to the nodes found there; null
     * on a thread that is not inside wrap().
     */
    private final ThreadLocal<Map<String, Map<String, List<RepositoryNameProvider>>>> CACHE_HOLDER = new ThreadLocal<>();


    @Override
    public <T, Y extends Exception> T wrap(String repoKey, @NonNull SupplierWithError<T, Y> supplier) throws Y {
        if (!shouldUseThreadLocalCache(repoKey)) {
            return supplier.get();
        }

        try {
            log.debug("Wrapping with thread local cache");
            startUseCacheForSupplierFlow();
            return supplier.get();
        } finally {
            endUseCacheForCurrentFlow();
        }
    }

    @Override
    public void invalidateCache(String repoName) {
        Map<String, Map<String, List<RepositoryNameProvider>>> cache = CACHE_HOLDER.get();
        if (cache != null) {
            cache.remove(repoName);
        }
    }

    @Override
    public <T extends RepositoryNameProvider, Y extends Exception> T get(String key, String repoName,
                                                                         SupplierWithLimit<T, Y> supplierWithLimit,
                                                                         long limit, FallbackSupplier<T, Y> fallback) throws Y {
        // Returns the first cached node for the repository, or null when getAll returns null or an
        // empty list.
        return Optional.ofNullable(getAll(key, repoName, supplierWithLimit, limit, fallback)).flatMap(nodes -> nodes.stream().findFirst()).orElse(null);
    }

    @Nullable
    @Override
    public <T extends RepositoryNameProvider, Y extends Exception> List<T> getAll(String key, String repoName, SupplierWithLimit<T, Y> supplierWithLimit, long limit, FallbackSupplier<T, Y> fallback) throws Y {
        if (shouldUseFallback(repoName, key)) {
            return fallback.get();
        }

        Map<String, Map<String, List<RepositoryNameProvider>>> localExecutionCache = CACHE_HOLDER.get();
        // Only the first lookup for a key calls the supplier, with the given limit; later lookups
        // for the same key reuse that grouping whatever repoName or limit they pass. Example:
        // nodes from repos a and b fetched for key k by getAll(k, a) also answer getAll(k, b)
        // without a second fetch.
        var listMap = localExecutionCache.get(key);
        if (Objects.isNull(listMap)) {
            var list = supplierWithLimit.apply(limit);
            listMap = list.stream().collect(Collectors.groupingBy(RepositoryNameProvider::getRepo));
            localExecutionCache.put(key, listMap);
        }
        // A repository with no nodes under the key yields an empty list rather than null; the raw
        // cast is unchecked.
        return listMap.containsKey(repoName) ? (List<T>) (List) listMap.get(repoName) : Collections.emptyList();
    }


    @Override
    public <T extends RepositoryNameProvider, Y extends Exception> boolean exists(String key, String repoName,
                                                                                  SupplierWithLimit<T, Y> function,
                                                                                  long limit, NodeExistsSupplier<Y> fallback) throws Y {
        // Fills the same per-key map as getAll, so exists and getAll calls with one key share a
        // single supplier fetch.
        Map<String, Map<String, List<RepositoryNameProvider>>> localExecutionCache = CACHE_HOLDER.get();
        if (shouldUseFallback(repoName, key)) {
            return fallback.exists();
        }
        var listMap = localExecutionCache.get(key);
        if (Objects.isNull(listMap)) {
            var list = function.apply(limit);
            listMap = list.stream().collect(Collectors.groupingBy(RepositoryNameProvider::getRepo));
            localExecutionCache.put(key, listMap);
        }
        // True only when the repository has at least one node under this key.
        return (Objects.nonNull(listMap.get(repoName))) && listMap.get(repoName).size() > 0;
    }

    @VisibleForTesting
    void startUseCacheForSupplierFlow() {
        CACHE_HOLDER.set(new HashMap<>());
    }

    @VisibleForTesting
    void endUseCacheForCurrentFlow() {
        CACHE_HOLDER.remove();
    }

    private boolean shouldUseThreadLocalCache(String repoKey) {
        return true;
    }

    // Without an active cache for this thread the fallback has to answer
    private boolean shouldUseFallback(String repoName, String key) {
        return Objects.isNull(CACHE_HOLDER.get());
    }
}
