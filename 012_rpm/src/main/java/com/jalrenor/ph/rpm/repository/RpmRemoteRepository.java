/*
 * Remote-repository handler for the YUM package type, built around the shared package handler
 * service. Its single hook runs after a remote download and looks up the remote cache repository
 * key for the artifact's repository through the repository service.
 */
package com.jalrenor.ph.rpm.repository;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RpmRemoteRepository implements RpmRepository,PackageRemoteRepository {

    private final PackageHandlerService packageHandlerService;

    public RpmRemoteRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    public void afterRemoteDownload(PackageArtifact artifact) {
        // A null artifact ends the hook early, before any service is touched.
        if (artifact == null) {
            log.debug("Artifact is null, skipping afterRemoteDownload");
            return;
        }

        // Any exception from the lookup is caught and not rethrown. The message is logged at error
        // level and the stack trace at debug level.
        try {
            PackageHandlerRepositoryService repositoryService = packageHandlerService.repositoryService();
            repositoryService.getRemoteCacheRepoKey(artifact.getRepoKey());
        } catch (Exception e) {
            log.error(
                    "An unexpected exception occurred while trying to extract Rpm metadata at {}: {}",
                    artifact.getPath(),
                    e.getMessage());
            log.debug("", e);
        }
    }
}
