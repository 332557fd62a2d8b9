/*
 * Asks PypiRepoIndexProvider for the index of one scope of a remote repository and turns a null
 * result into a not-found error naming the scope and the repository. Unlike the repository-wide
 * command, it never uses the shared calculator, so each call builds its own provider.
 */
package com.jalrenor.ph.pypi.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.pypi.command.remote.index.PypiRepoIndexProvider;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Optional;

/**
 * Serves the upstream simple index of a user/scope of a remote repository.
 */
public class PypiRemoteGetScopedRepoIndexCommand {
    private final PackageHandlerService packageHandlerService;

    public PypiRemoteGetScopedRepoIndexCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    public PypiSimpleIndex getScopedRepoIndex(String repoKey, String scope) throws PackageException {
        return Optional.ofNullable(new PypiRepoIndexProvider(repoKey, scope, packageHandlerService).getIndex())
                .orElseThrow(() -> new PackageNotFoundException("Could not find index of scope: " + scope + " in repository: " + repoKey));
    }
}
