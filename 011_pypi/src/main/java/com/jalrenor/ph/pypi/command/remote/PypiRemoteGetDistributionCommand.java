/*
 * Builds the PyPI simple index for a package in a remote repository. The repository and config
 * services are taken from PackageHandlerService once, at construction. getDistribution first
 * checks whether the remote is offline with content sync enabled. If so, it serves the index from
 * the remote's cache repository through the local command. Otherwise it asks
 * PypiRemoteGetIndexCommand and turns a null result into PackageNotFoundException.
 */
package com.jalrenor.ph.pypi.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.pypi.command.local.PypiLocalGetDistributionCommand;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiRemoteGetDistributionCommand {

    private static final Logger log = LoggerFactory.getLogger(PypiRemoteGetDistributionCommand.class);

    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerArtifactoryConfigService configService;

    public PypiRemoteGetDistributionCommand(PackageHandlerService packageHandlerService) {

        this.packageHandlerService = packageHandlerService;
        this.repositoryService = packageHandlerService.repositoryService();
        this.configService = packageHandlerService.configService();
    }

    /**
     * Serves a package index
     *
     * @param repoKey     the repository key
     * @param packageName The package name to get the index of
     * @return the simple index of the package
     */
    @NonNull
    public PypiSimpleIndex getDistribution(@NonNull String repoKey, @NonNull String packageName) throws PackageException {
        log.debug("running pypi remote getDistribution command for repo key: {} and package name: {}", repoKey, packageName);
        // Both conditions must hold for the cache to be used. An offline remote without content
        // sync still goes to PypiRemoteGetIndexCommand below, and so does one with no
        // IS_CONTENT_SYNC_ENABLED value, since that defaults to false.
        if (repositoryService.isRemoteRepoOffline(repoKey) && configService.getBooleanValue(repoKey, PackageDescriptorKey.IS_CONTENT_SYNC_ENABLED, false)) {
            String remoteCacheRepoKey = repositoryService.getRemoteCacheRepoKey(repoKey);
            log.debug("The repository {} is offline and smart remote, getting distribution from {}", repoKey, remoteCacheRepoKey);
            // A PackageNotFoundException from this path names the cache repository key rather than
            // the requested repoKey, because the local command builds the message.
            return new PypiLocalGetDistributionCommand(packageHandlerService).getDistribution(remoteCacheRepoKey, packageName);
        }
        PypiSimpleIndex index = new PypiRemoteGetIndexCommand(packageHandlerService).getIndex(repoKey, packageName);
        log.debug("pypi local getDistribution command return value: {}", index);
        // Null means the remote yielded no index, and the exception keeps the @NonNull return.
        return Optional.ofNullable(index)
                .orElseThrow(() -> new PackageNotFoundException("Could not find index of package: " + packageName + " in repository: " + repoKey));
    }
}
