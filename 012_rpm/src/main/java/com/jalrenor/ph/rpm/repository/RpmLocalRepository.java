/*
 * Implements the local-repository hooks for the YUM package type. Each hook (create, delete, copy,
 * move, repository import and reindex) only writes a debug log entry and changes no state.
 */
package com.jalrenor.ph.rpm.repository;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.repository.PackageLocalRepository;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RpmLocalRepository implements RpmRepository, PackageLocalRepository {
    public void afterCreate(PackageArtifact artifact) {
        log.debug("After create detected for repo {}", artifact.getRepoKey());
    }

    public void afterDelete(PackageArtifact artifact) {
        log.debug("After delete detected for repo {}", artifact.getRepoKey());
    }

    @Override
    public void reindex(String repoKey) {
        // String concatenation builds this message even when debug logging is off, unlike the
        // placeholder form the other hooks use.
        log.debug("Recalculating index for Rpm repository " + repoKey + " scheduled to run");
    }

    public void afterCopy(PackageArtifact source, PackageArtifact target) {
        log.debug("afterCopy: {} -> {}", source.getRepoKey(), source.getPath());
    }

    public void afterMove(PackageArtifact source, PackageArtifact target) {
        log.debug("afterMove: {} -> {}", source.getRepoKey(), source.getPath());
    }

    public void afterRepoImport(String repoKey) {
        log.debug("afterRepoImport: Execute reindex on Rpm local repo {}", repoKey);
    }
}
