package com.jalrenor.ph.pypi.command.remote;

import com.jalrenor.ph.pypi.command.remote.index.PypiPackageIndexProvider;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.annotation.Nullable;

/**
 * Fetches the upstream simple page of one package, with its links rewritten to this repository;
 * null when the upstream has none.
 */
public class PypiRemoteGetIndexCommand {
    private final PackageHandlerService packageHandlerService;

    public PypiRemoteGetIndexCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Nullable
    public PypiSimpleIndex getIndex(String repoKey, String packageName) {
        return new PypiPackageIndexProvider(repoKey, packageName, packageHandlerService).getIndex();
    }
}
