// Stand-in for the host's per-thread cache of repository items.
package org.talleto.threadlocal.cache;

import java.util.List;

public interface ReposItemsThreadLocalCache {
    <T, Y extends Exception> T wrap(String repoKey, SupplierWithError<T, Y> supplier) throws Y;

    void invalidateCache(String repoName);

    <T extends RepositoryNameProvider, Y extends Exception> T get(String key, String repoName,
            SupplierWithLimit<T, Y> supplierWithLimit, long limit, FallbackSupplier<T, Y> fallback) throws Y;

    <T extends RepositoryNameProvider, Y extends Exception> List<T> getAll(String key, String repoName,
            SupplierWithLimit<T, Y> supplierWithLimit, long limit, FallbackSupplier<T, Y> fallback) throws Y;

    <T extends RepositoryNameProvider, Y extends Exception> boolean exists(String key, String repoName,
            SupplierWithLimit<T, Y> function, long limit, NodeExistsSupplier<Y> fallback) throws Y;
}
