package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;

import org.talleto.common.repo.PackageType;

/**
 * Recalculates a repository's index files. Implemented by the package handlers.
 */
public interface PackageRepoIndexCalculatorService {

    void reindex(PackageType packageType, String repoKey) throws PackageException;

    void reindexSpecificPath(PackageType packageType, String repoKey, String path) throws PackageException;
}
