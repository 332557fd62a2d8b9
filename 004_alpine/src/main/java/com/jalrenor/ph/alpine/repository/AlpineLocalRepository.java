/*
 * Keeps the Alpine index of a local repository in step with storage events. Create, copy and move
 * add the target package through AlpineIndexHandler, while delete and the source side of a move
 * remove it. Reindex and repository import rebuild the whole repository index. Per-artifact events
 * are filtered first, so directories, non-Alpine files and rejected paths are ignored.
 */
package com.jalrenor.ph.alpine.repository;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.alpine.indexer.AlpineIndexHandler;
import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlpineLocalRepository implements AlpineRepository, PackageLocalRepository {

    /**
     * One handler per repository object, built from the injected service and shared by every add,
     * delete and reindex call.
     */
    private final AlpineIndexHandler alpineIndexHandler;

    public AlpineLocalRepository(PackageHandlerService packageHandlerService) {
        this.alpineIndexHandler = new AlpineIndexHandler(packageHandlerService);
    }

    public void indexIfNeeded(PackageArtifact artifact) {
        if (!isAlpineFile(artifact)) {
            return;
        }
        log.debug("Start indexing Alpine file {}", artifact.getPath());
        alpineIndexHandler.addAlpinePackage(artifact);
    }

    /**
     * Returns false for null, so the event hooks that use it tolerate a missing artifact.
     * Otherwise the artifact must be a file whose path passes both the file-type check and the
     * path-layout check.
     */
    private boolean isAlpineFile(PackageArtifact artifact) {
        if (artifact == null) {
            log.debug("Artifact is null, skipping processing");
            return false;
        }
        return artifact.isFile() &&
               AlpineIndexUtils.isAlpineFile(artifact.getPath()) &&
               AlpineIndexUtils.isValidAlpinePath(artifact.getPath());
    }

    public void afterCreate(PackageArtifact artifact) {
        log.debug("After create detected for repo {}", artifact.getRepoKey());
        indexIfNeeded(artifact);
    }

    public void afterDelete(PackageArtifact artifact) {
        log.debug("After delete detected for repo {}", artifact.getRepoKey());
        if (!isAlpineFile(artifact)) {
            return;
        }
        alpineIndexHandler.deleteAlpinePackage(artifact);
    }

    @Override
    public void reindex(String repoKey) {
        // Rebuilds from the whole repository rather than from a single artifact, and is the same
        // call used after a repository import.
        alpineIndexHandler.reindex(repoKey);
        log.debug("Recalculating index for alpine repository " + repoKey + " scheduled to run");
    }

    public void afterCopy(PackageArtifact source, PackageArtifact target) {
        log.debug("afterCopy: {} -> {}", source.getRepoKey(), source.getPath());
        // ensure that a .apk (Alpine package) file is being copied in the target repository path
        if (!isAlpineFile(source) || !isAlpineFile(target)) {
            return;
        }
        log.debug("Start indexing of Alpine file afterCopy {}", target.getPath());
        alpineIndexHandler.addAlpinePackage(target);
    }

    public void afterMove(PackageArtifact source, PackageArtifact target) {
        log.debug("afterMove: {} -> {}", source.getRepoKey(), source.getPath());
        // ensure that a .apk (Alpine package) file is being moved in the target repository path
        if (source.isFile() && AlpineIndexUtils.isAlpineFile(source.getPath())) {
            log.debug("Deleting the Alpine file from source path {}", source.getPath());
            alpineIndexHandler.deleteAlpinePackage(source);
        }
        if (!isAlpineFile(target)) {
            return;
        }
        log.debug("Start indexing of Alpine file afterMove in the target path {}", target.getPath());
        alpineIndexHandler.addAlpinePackage(target);
    }

    public void afterRepoImport(String repoKey) {
        log.debug("afterRepoImport: Execute reindex on Alpine local repo {}", repoKey);
        alpineIndexHandler.reindex(repoKey);
    }
}
