package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.repository.PackageRepository;

/**
 * Represents a Resolver strategy for virtual repositories where multiple remote repositories may have the same package.
 *
 */
public interface PackageVirtualApiResolverController<T extends PackageRepository, U> extends PackageVirtualResolverController<U> {

    /**
     * Traverse the tree, execute dedicated logic on every matched repository. Returns an object that specifies the details of the matched package.
     */
    U executeApiOnRepo(T repository, PackageRepo packageRepo) throws PackageException;
}
