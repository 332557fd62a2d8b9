/*
 * Serves a local CRAN repository: deploys and archive moves are handed to command objects built
 * once in the constructor from the shared package handler services, and artifact lifecycle hooks
 * keep the CRAN index in step through CranIndexHandler. Each hook acts only when the artifact is a
 * file, its path is a CRAN source or binary package outside an Archive folder, and its creator is
 * not "_system_"; matching artifacts are then added to or removed from the index.
 */
package com.jalrenor.ph.cran.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.cran.handler.CranArchiveMoverCommand;
import com.jalrenor.ph.cran.handler.CranDeployBinaryCommand;
import com.jalrenor.ph.cran.handler.CranDeploySourceCommand;
import com.jalrenor.ph.cran.handler.CranIndexHandler;
import com.jalrenor.ph.cran.utils.CranMetadataUtils;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import lombok.NonNull;

public class CranLocalRepository implements CranRepository, PackageLocalRepository {

    private final CranDeploySourceCommand deploySourceCommand;
    private final CranDeployBinaryCommand deployBinaryCommand;
    private final CranArchiveMoverCommand archiveMoverCommand;
    private final CranIndexHandler indexHandler;

    /**
     * Both deploy commands share the same four services, while the archive mover and the index
     * handler take the whole service holder instead.
     */
    public CranLocalRepository(PackageHandlerService packageHandlerService) {
        PackageHandlerRepositoryService repositoryService = packageHandlerService.repositoryService();
        PackageHandlerArtifactService downloadService = packageHandlerService.downloadService();
        PackageHandlerUploadService uploadService = packageHandlerService.uploadService();
        PackageHandlerSecurityService securityService = packageHandlerService.securityService();

        this.deploySourceCommand = new CranDeploySourceCommand(repositoryService, downloadService, uploadService,
                securityService);
        this.deployBinaryCommand = new CranDeployBinaryCommand(repositoryService, downloadService, uploadService,
                securityService);
        this.archiveMoverCommand = new CranArchiveMoverCommand(packageHandlerService);
        this.indexHandler = new CranIndexHandler(packageHandlerService, securityService);
    }

    @Override
    public Response deploySource(String repoKey, InputStream inputStream) {
        return deploySourceCommand.deploySource(repoKey, inputStream);
    }

    @Override
    public Response deployBinary(String repoKey, String distribution, String rVersion, InputStream inputStream) {
        return deployBinaryCommand.deployBinary(repoKey, distribution, rVersion, inputStream);
    }

    @Override
    public Response moveArchives(String repoKey) {
        return archiveMoverCommand.archiveMoveCommand(repoKey);
    }

    public void afterCreate(PackageArtifact artifact) {
        if (notCreatedBySystem(artifact) && shouldTakeAction(artifact)) {
            indexHandler.addCranPackage(artifact);
        }
    }

    /**
     * A move is treated as a removal of the source followed by an addition of the target, each
     * checked on its own. When the target lies under an Archive folder the source is left in the
     * index, and the target itself is not added because archive paths never qualify.
     */
    public void afterMove(PackageArtifact source, PackageArtifact target) {
        if (!isArchivePath(target.getPath()) && notCreatedBySystem(source) && shouldTakeAction(source)) {
            indexHandler.removeCranPackage(source);
        }
        if (notCreatedBySystem(target) && shouldTakeAction(target)) {
            indexHandler.addCranPackage(target);
        }
    }

    /**
     * A copy leaves the source in place, so only the target can change the index.
     */
    public void afterCopy(PackageArtifact source, PackageArtifact target) {
        if (notCreatedBySystem(target) && shouldTakeAction(target)) {
            indexHandler.addCranPackage(target);
        }
    }

    public void afterDelete(PackageArtifact artifact) {
        if (notCreatedBySystem(artifact) && shouldTakeAction(artifact)) {
            indexHandler.removeCranPackage(artifact);
        }
    }

    public void reindex(String repoKey) throws PackageException {
        indexHandler.reindex(repoKey);
    }

    private boolean shouldTakeAction(@NonNull PackageArtifact artifact) {
        return artifact.isFile() && isCranPackageFile(artifact.getPath());
    }

    private boolean isCranPackageFile(@NonNull String path) {
        if (isArchivePath(path)) {
            return false;
        }
        return CranMetadataUtils.isCranBinaryFile(path) || CranMetadataUtils.isCranSourceFile(path);
    }

    /**
     * Matches "/Archive/" anywhere in the path, so "src/contrib/Archive/foo/foo_1.0.tar.gz"
     * matches while a path beginning "Archive/" without a leading slash does not.
     */
    private boolean isArchivePath(@NonNull String path) {
        return path.contains("/Archive/");
    }

    /**
     * Compares the creator name exactly; a null creator counts as not created by the system.
     */
    private boolean notCreatedBySystem(PackageArtifact artifact) {
        return !"_system_".equals(artifact.getCreatedBy());
    }
}
