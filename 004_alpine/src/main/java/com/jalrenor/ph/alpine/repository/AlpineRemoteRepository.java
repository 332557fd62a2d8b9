/*
 * Extracts Alpine metadata after a remote repository downloads an artifact. The extraction runs as
 * the system user, so it does not depend on the requesting user's permissions. Any exception is
 * logged and swallowed, so a failed extraction does not propagate to the download caller.
 */
package com.jalrenor.ph.alpine.repository;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.alpine.indexer.AlpineMetadataExtractor;
import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlpineRemoteRepository implements AlpineRepository, PackageRemoteRepository {

    private final PackageHandlerService packageHandlerService;

    public AlpineRemoteRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    public void afterRemoteDownload(PackageArtifact artifact) {
        if (artifact == null) {
            log.debug("Artifact is null, skipping afterRemoteDownload");
            return;
        }
        try {
            packageHandlerService.repositoryService().getRemoteCacheRepoKey(artifact.getRepoKey());
            // Extraction happens only for Alpine files in a valid path layout; other downloads
            // pass through with no work.
            if (AlpineIndexUtils.isAlpineFile(artifact.getPath()) && AlpineIndexUtils.isValidAlpinePath(artifact.getPath())) {
                // callAsSystem takes a value-returning callable, which is why the lambda returns
                // null after extracting.
                packageHandlerService.securityService().callAsSystem(() -> {
                    new AlpineMetadataExtractor(packageHandlerService).extractAlpineFile(artifact);
                    return null;
                });

            }
        } catch (Exception e) {
            log.error("An unexpected exception occurred while trying to extract Alpine metadata at {}: {}",
                    artifact.getPath(), e.getMessage());
            log.debug("", e);
        }
    }

}
