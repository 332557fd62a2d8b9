/*
 * Reacts to repository configuration changes for YUM, using the repository and security services
 * taken from the package handler service at construction. Only repository update events are
 * handled. A local repository is asked to reindex itself, and a virtual repository has its
 * metadata cache undeployed from the root path as the system user. Other repository types, and
 * events without repository info, are ignored. A PackageException from either action is logged
 * rather than propagated.
 */
package com.jalrenor.ph.rpm.spec;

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
public class RpmRepoConfigChangedListener implements PackageRepoConfigChangedListener {

    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerSecurityService securityService;

    public RpmRepoConfigChangedListener(PackageHandlerService packageHandlerService) {
        this.repositoryService = packageHandlerService.repositoryService();
        this.securityService = packageHandlerService.securityService();
    }

    public void onRepoConfigChanged(PackageRepoConfigListenerContext context) {
        // Calling equals on the constant means a null event type simply counts as "not an update"
        // and returns early.
        if (!PackageConfigChangedEventType.REPO_UPDATE.equals(context.packageConfigChangedEventType())) {
            return;
        }

        String repoKey = context.repoKey();

        RepoInfo info = context.repoInfo();

        // The null check on info guards both branches, so an event without repository info does
        // nothing.
        if (info != null && info.getRepoType().isLocal()) {
            try {
                repositoryService
                        .getPackageRepository(repoKey)
                        .reindex(repoKey);
            } catch (PackageException e) {
                log.warn(
                        "Failed to trigger index calculation for repo {}: {}",
                        repoKey,
                        e.getMessage());
                // Passing the exception as the last argument makes the logger print its stack
                // trace; the warn line above keeps only the message.
                log.debug(
                        "Failed to trigger index calculation for repo {}: ",
                        repoKey,
                        e);
            }
        } else {
            if (info != null && info.getRepoType().isVirtual()) {
                try {
                    // callAsSystem expects a result, so the lambda returns null after undeploying
                    // the cache.
                    securityService.callAsSystem(() -> {
                        repositoryService.undeployVirtualMetadataCache(repoKey, "/");
                        return null;
                    });
                } catch (PackageException e) {
                    log.error("Failed to clean virtual cache for repository {}:{}", repoKey, e.getMessage());
                    log.debug("Failed to clean virtual cache for repository {}:", repoKey, e);
                }
            }
        }
    }

    public PackageType packageType() {
        return PackageType.YUM;
    }
}
