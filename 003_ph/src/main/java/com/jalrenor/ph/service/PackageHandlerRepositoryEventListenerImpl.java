/*
 * Reacts to repository events. REPO_IMPORT is the only event type handled; any other type throws
 * PackageUnsupportedOperationException. After an import, a null repoKey or a remote repository is
 * logged and ignored, while a null repoInfo throws PackageVerificationException. Otherwise the
 * package specification is looked up by repoKey, and the local repository for its package type is
 * notified that the import finished.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageUnsupportedOperationException;
import com.jalrenor.ph.acl.exception.PackageVerificationException;
import com.jalrenor.ph.acl.listener.repository.PackageRepositoryEventContext;
import com.jalrenor.ph.acl.listener.repository.PackageRepositoryEventListener;
import com.jalrenor.ph.repository.PackageLocalRepositoryEventListener;
import com.jalrenor.ph.repository.PackageSpecification;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.RepoInfo;

@Slf4j
public class PackageHandlerRepositoryEventListenerImpl implements PackageRepositoryEventListener {

    private final InternalPackageHandlerService internalPackageService;

    public PackageHandlerRepositoryEventListenerImpl(InternalPackageHandlerService internalPackageService) {
        this.internalPackageService = internalPackageService;
    }

    @Override
    public void handleEvent(PackageRepositoryEventContext eventContext) throws PackageException {
        switch (eventContext.eventType()) {
            case REPO_IMPORT -> afterRepoImport(eventContext);
            // The message names the unhandled event type, and the cause passed is null.
            default -> throw new PackageUnsupportedOperationException("Provide behaviour for type: " + eventContext.eventType(), null);
        }
    }

    private void afterRepoImport(PackageRepositoryEventContext eventContext) throws PackageException {
        String repoKey = eventContext.repoKey();
        RepoInfo repoInfo = eventContext.repoInfo();
        // repoKey is checked before repoInfo, so a context with both null is logged and ignored
        // rather than rejected.
        if (repoKey == null) {
            log.info("Unable to call PackageHandlerImportEventListener with null repoKey.");
            return;
        }
        if (repoInfo == null) {
            throw new PackageVerificationException("eventContext.repoInfo shouldn't be null");
        } else if (repoInfo.getRepoType().isRemote()) {
            log.info("Unable to call PackageHandlerImportEventListener with remote repository: {}", repoKey);
            return;
        }

        // The listener is resolved after all checks pass, so ignored events never trigger the
        // specification lookup.
        localInterceptor(repoKey).afterRepoImport(repoKey);
    }

    private PackageLocalRepositoryEventListener localInterceptor(String repoKey) throws PackageException {
        // The package type comes from the repository's specification, not from the event context.
        PackageSpecification packageSpecification = internalPackageService.getPackageSpecification(repoKey);

        return internalPackageService.getLocalRepository(packageSpecification.getPackageType());
    }
}
