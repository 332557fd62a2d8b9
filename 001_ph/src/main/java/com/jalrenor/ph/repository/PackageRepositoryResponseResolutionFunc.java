package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;

import javax.ws.rs.core.Response;

import lombok.NonNull;

/**
 * Turns a repository handler and a resolution context into one HTTP response; this is typically
 * used during virtual repository resolution.
 */
@FunctionalInterface
public interface PackageRepositoryResponseResolutionFunc<T extends PackageRepository> {
    /**
     * Given a {@link PackageRepository} instance and {@link com.jalrenor.ph.acl.virtual.resolution.PackageRepo} context,
     * resolves them into a single {@link Response}.
     *
     * @param packageRepository   {@link PackageRepository} to map.
     * @param packageRepo  {@link com.jalrenor.ph.acl.virtual.resolution.PackageRepo} to resolve to.
     * @return                    {@link Response}
     * @throws PackageException in case of any errors.
     */
    @NonNull
    Response resolve(T packageRepository, PackageRepo packageRepo) throws PackageException;
}
