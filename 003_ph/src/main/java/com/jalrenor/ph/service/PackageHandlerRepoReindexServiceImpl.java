/*
 * Turns reindex requests for a package type into calls on the local repository that
 * internalPackageHandlerService returns for that type. The whole repository or a single path is
 * reindexed, and any PackageException from the lookup or the reindex reaches the caller.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.service.PackageRepoIndexCalculatorService;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;

@Slf4j
public class PackageHandlerRepoReindexServiceImpl implements PackageRepoIndexCalculatorService {

    private final InternalPackageHandlerService internalPackageHandlerService;

    public PackageHandlerRepoReindexServiceImpl(InternalPackageHandlerService internalPackageHandlerService) {
        this.internalPackageHandlerService = internalPackageHandlerService;
    }

    @Override
    public void reindex(PackageType packageType, String repoKey) throws PackageException {
        log.debug("Handle reindex request for package: {} in repo: {}", packageType, repoKey);
        // The repository is looked up anew on every call, with no caching here.
        internalPackageHandlerService.getLocalRepository(packageType).reindex(repoKey);
    }

    @Override
    public void reindexSpecificPath(PackageType packageType, String repoKey, String path) throws PackageException {
        log.debug("Handle reindex request for package: {} in repo: {}, path {}",
                packageType, repoKey, path);
        // The path is forwarded unchanged, leaving its format and existence checks to the
        // repository.
        internalPackageHandlerService.getLocalRepository(packageType).reindexSpecificPath(repoKey, path);
    }
}
