package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;

import lombok.NonNull;

/**
 * A function that returns response having resolved an input {@code PackageRepo} in a virtual hierarchy.
 *
 * @param <T> the type of repository context to use when resolving.
 * @param <U> type of resolution result.
 */
@FunctionalInterface
public interface PackageRepositoryResolutionFunc<T extends PackageRepository, U> {
    @NonNull
    U resolve(final T repositoryContext, final PackageRepo packageRepo) throws PackageException;
}
