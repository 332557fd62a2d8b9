/*
 * Returns a stream over the stored repository index page when the repository holds one, and
 * otherwise renders an empty PypiSimpleIndex to a stream. Either way the caller receives an open
 * stream and must close it.
 */
package com.jalrenor.ph.pypi.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Serves the repository simple index that the indexer keeps in .pypi/simple.html; an empty index
 * while the repository holds no package.
 */
@Slf4j
public class PypiLocalGetRepoIndexCommand {
    /**
     * Path relative to the repository root; both the existence check and the read use it.
     */
    private static final String REPO_INDEX_PATH = ".pypi/simple.html";

    private final PackageHandlerService packageHandlerService;

    public PypiLocalGetRepoIndexCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @NonNull
    public InputStream getRepoIndex(String repoKey) throws PackageException {
        if (packageHandlerService.repositoryService().exists(repoKey, REPO_INDEX_PATH)) {
            return packageHandlerService.downloadService().getStream(repoKey, REPO_INDEX_PATH);
        }
        log.debug("No {} in repo {}, serving an empty index", REPO_INDEX_PATH, repoKey);
        // A fresh empty index, so a repository without packages yields a page instead of an
        // exception.
        return new PypiSimpleIndex().toInputStream();
    }
}
