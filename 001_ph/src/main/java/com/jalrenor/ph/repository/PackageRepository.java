package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;

import org.apache.http.HttpStatus;

/**
 * Base type for local, remote and virtual package repositories. Reindexing is rejected unless an
 * implementation overrides reindex(String).
 */
public interface PackageRepository extends PackageDiscriminator {

    /**
     * Reindex a repository if {@link org.talleto.common.repo.PackageType} supports indexation.
     * @param repoKey repository key to index.
     * @throws PackageException in case of any errors.
     */
    default void reindex(String repoKey) throws PackageException {
        // Default rejection: a handler without indexing support reports a 400 Bad Request to the
        // caller.
        throw new PackageException(HttpStatus.SC_BAD_REQUEST, "Bad request", "Reindex is not supported for the specified repository");
    }

    /**
     * Reindex a repository if {@link org.talleto.common.repo.PackageType} supports indexation.
     * @param repoKey repository key to index.
     * @param async  allowing running reindex asynchronously.
     * @throws PackageException in case of any errors.
     */
    default void reindex(String repoKey, boolean async) throws PackageException {
        // The async flag is ignored by default, so reindexing runs synchronously unless this
        // overload is overridden.
        reindex(repoKey);
    }

    /**
     * Reindex a specific path in a repository if {@link org.talleto.common.repo.PackageType} supports indexation.
     * @param repoKey repository key to index.
     * @param path path for index
     * @throws PackageException in case of any errors.
     */
    default void reindexSpecificPath(String repoKey, String path) throws PackageException {
        // Falls back to reindexing the whole repository, so handlers without path-level indexing
        // still index the requested path.
        reindex(repoKey);
    }
}
