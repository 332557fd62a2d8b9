package com.jalrenor.ph.pypi.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.pypi.command.local.PypiLocalGetPackageIndexCommand;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Serves the simple index of a package in a remote repository: from the cache repository when the
 * remote is offline with content sync, else from the upstream page.
 */
@Slf4j
public class PypiRemoteGetPackageIndexCommand {
    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerRepositoryService repositoryService;

    public PypiRemoteGetPackageIndexCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.repositoryService = packageHandlerService.repositoryService();
    }

    @NonNull
    public PypiSimpleIndex getPackageIndex(@NonNull String repoKey, @NonNull String packageName) throws PackageException {
        log.debug("running pypi remote getPackageIndex command for repo key: {} and package name: {}", repoKey, packageName);
        if (repositoryService.isRemoteRepoOffline(repoKey) && packageHandlerService.configService()
                .getBooleanValue(repoKey, PackageDescriptorKey.IS_CONTENT_SYNC_ENABLED, false)) {
            String remoteCacheRepoKey = repositoryService.getRemoteCacheRepoKey(repoKey);
            log.debug("The repository {} is offline and smart remote, getting package index from {}", repoKey, remoteCacheRepoKey);
            return new PypiLocalGetPackageIndexCommand(packageHandlerService).getPackageIndex(remoteCacheRepoKey, packageName);
        }
        PypiSimpleIndex index = new PypiRemoteGetIndexCommand(packageHandlerService).getIndex(repoKey, packageName);
        return Optional.ofNullable(index)
                .orElseThrow(() -> new PackageNotFoundException("Could not find index of package: " + packageName + " in repository: " + repoKey));
    }
}
