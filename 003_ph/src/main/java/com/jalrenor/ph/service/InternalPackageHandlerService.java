package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.repository.PackageVirtualRepository;

import jakarta.annotation.Nonnull;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;

/**
 * The {@link InternalPackageHandlerService} is the internal service that is used internally to acquire
 * relevant {@link PackageRepository} like {@link PackageLocalRepository}, {@link PackageRemoteRepository} and
 * {@link PackageVirtualRepository} for the appropriate package type.
 */
public interface InternalPackageHandlerService {

    /**
     * Returns a suitable {@link PackageRepository} for the repoKey.
     * The repoKey must not be null and also not a blank string.
     *
     * @param repoKey the artifactory repo key for the repository
     * @param <T>     the expected repository type
     * @return the package repository service
     */
    @Nonnull
    <T extends PackageRepository> T getRepository(String repoKey) throws PackageException;

    /**
     * Returns the specific {@link PackageRepository} for the package type.
     *
     * @param packageType the package type
     * @return the package repository service
     */
    @Nonnull
    PackageLocalRepository getLocalRepository(PackageType packageType) throws PackageException;

    @Nonnull
    PackageRemoteRepository getRemoteRepository(PackageType packageType) throws PackageException;

    @Nonnull
    PackageVirtualRepository getVirtualRepository(PackageType packageType) throws PackageException;

    /**
     * Returns the repo info for the repo key.
     *
     * @param repoKey the repo key
     * @return the repo info
     */
    @Nonnull
    RepoInfo getRepoInfoByKey(String repoKey) throws PackageException;

    /**
     * Returns the appropriate {@link PackageSpecification} for the repoKey.
     *
     * @param repoKey the repo key
     * @return the package specification
     * @throws PackageException if the packageSpecification cannot be resolved
     */
    @Nonnull
    PackageSpecification getPackageSpecification(String repoKey) throws PackageException;

    /**
     * Returns the appropriate {@link PackageSpecification} for the package type.
     *
     * @return the package specification
     * @throws PackageException if the packageSpecification cannot be resolved
     */
    @Nonnull
    PackageSpecification getPackageSpecification(PackageType packageType) throws PackageException;

    /**
     * Returns whether the package type represented by the repoKey is handled by a registered
     * implementation of the {@link PackageSpecification}.
     * The repoKey must not be null and also not a blank string.
     *
     * @param repoKey the repoKey
     * @return true if the specification and a repoKey is available
     */
    boolean isPackageSupported(String repoKey);

    /**
     * Returns whether the package type represented by the packageType is handled by a registered
     * implementation.
     *
     * @param packageType the package type
     * @return true if the package type is available
     */
    boolean isPackageSupported(PackageType packageType);
}
