/*
 * Reacts to Alpine repository configuration updates by refreshing generated index data. Only
 * REPO_UPDATE events act. A local repository is fully reindexed, and a virtual repository has its
 * cached "/.index" metadata removed so it is rebuilt. Other repository types, null repo info and
 * other event types do nothing. Errors are logged and never propagate to the code that raised the
 * event.
 */
package com.jalrenor.ph.alpine.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventType;
import com.jalrenor.ph.acl.listener.config.PackageRepoConfigListenerContext;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;

@Slf4j
public class AlpineRepoConfigChangedListener implements PackageRepoConfigChangedListener {

    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerSecurityService securityService;

    /**
     * Both services are taken once from the handler service and kept for the life of the listener.
     */
    public AlpineRepoConfigChangedListener(PackageHandlerService packageHandlerService) {
        repositoryService = packageHandlerService.repositoryService();
        securityService = packageHandlerService.securityService();
    }

    @Override
    public void onRepoConfigChanged(PackageRepoConfigListenerContext context) {
        if (PackageConfigChangedEventType.REPO_UPDATE.equals(context.packageConfigChangedEventType())) {
            String repoKey = context.repoKey();
            RepoInfo info = context.repoInfo();
            // The null check guards both branches, so an event without repo info is ignored.
            if (info != null && info.getRepoType().isLocal()) {
                try {
                    // Reindexing is delegated to the repository registered for this key.
                    repositoryService.getPackageRepository(repoKey).reindex(repoKey);
                } catch (PackageException e) {
                    // The warning keeps only the message; the full stack trace is logged at debug
                    // level.
                    log.warn("Failed to trigger index calculation for repo {}: {}", repoKey, e.getMessage());
                    log.debug("Failed to trigger index calculation for repo {}: ", repoKey, e);
                }
            } else if (info != null && info.getRepoType().isVirtual()) {
                try {
                    // The cache removal runs with system rights, so it does not depend on the
                    // permissions of whoever changed the config.
                    securityService.callAsSystem(() -> {
                        repositoryService.undeployVirtualMetadataCache(repoKey, "/.index");
                        return null;
                    });
                } catch (PackageException e) {
                    log.error("Failed to clean virtual cache for repository {}:{}", repoKey, e.getMessage());
                    log.debug("", e);
                }
            }
        }
    }

    @Override
    public PackageType packageType() {
        return PackageType.ALPINE;
    }
}
