/*
 * Serves Go module requests for a local repository by handing each pull, list and publish call to
 * a fresh command object built from the shared PackageHandlerService. The same class keeps Go
 * metadata indexed on artifact lifecycle events: the create, delete, move and copy hooks all lead
 * to indexIfNeeded, which keeps only .mod and .zip files and passes them to a new
 * GoMetadataIndexer. Beyond the service it holds no state, so commands and indexers are created
 * per call and nothing carries over between requests.
 */
package com.jalrenor.ph.go.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.go.command.local.LocalListCommand;
import com.jalrenor.ph.go.command.local.LocalPublishGoArchiveCommand;
import com.jalrenor.ph.go.command.local.LocalPullArchiveCommand;
import com.jalrenor.ph.go.command.local.LocalPullInfoCommand;
import com.jalrenor.ph.go.command.local.LocalPullLatestInfoCommand;
import com.jalrenor.ph.go.command.local.LocalPullModFileCommand;
import com.jalrenor.ph.go.indexer.GoMetadataIndexer;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GoLocalRepository implements GoRepository, PackageLocalRepository {

    /**
     * The only dependency; every command and indexer is built from it or from one of its services.
     */
    private final PackageHandlerService packageHandlerService;

    public GoLocalRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Override
    public Response pullArchive(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException {
        return new LocalPullArchiveCommand(packageHandlerService).pullArchive(repoKey, projectName, version);
    }

    @Override
    public Response pullModFile(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException {
        return new LocalPullModFileCommand(packageHandlerService).pullMod(repoKey, projectName, version);
    }

    @Override
    public Response pullInfo(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException {
        return new LocalPullInfoCommand(packageHandlerService).pullInfo(repoKey, projectName, version);
    }

    @Override
    public Response pullLatestVersionInfo(String repoKey, String projectName, HttpServletRequest httpRequest)
            throws PackageException {
        return new LocalPullLatestInfoCommand(packageHandlerService).pullLatestVersionInfo(repoKey, projectName);
    }

    @Override
    public String listModuleVersions(String repoKey, String projectName, HttpServletRequest httpRequest)
            throws PackageException {
        return new LocalListCommand(packageHandlerService).listModuleVersions(repoKey, projectName);
    }

    /**
     * Publishing needs only the upload service, so just that service is passed to the command.
     */
    @Override
    public Response putOrUpdateArchive(String repoKey, String path, HttpServletRequest httpRequest) {
        return new LocalPublishGoArchiveCommand(packageHandlerService.uploadService())
                .putOrUpdateArchive(repoKey, path, httpRequest);
    }

    /**
     * Returns early for anything that is not a file ending in .mod or .zip; for example, an
     * artifact named v1.2.0.mod goes to indexModFile, a source.zip goes to indexZipFile, and
     * v1.2.0.info stops at the isGoFile check.
     */
    public void indexIfNeeded(PackageArtifact artifact) {
        if (!isGoFile(artifact)) {
            return;
        }
        log.debug("Start indexing Go file");
        // The .mod suffix is tested first; each branch builds its own indexer from the same four
        // services.
        if (artifact.getName().endsWith(GoFileType.MOD.toString())) {
            new GoMetadataIndexer(packageHandlerService.repositoryService(),
                    packageHandlerService.downloadService(),
                    packageHandlerService.metadataServiceIndexer(),
                    packageHandlerService.analyticsService()).indexModFile(artifact);
        } else if (artifact.getName().endsWith(GoFileType.ZIP.toString())) {
            new GoMetadataIndexer(packageHandlerService.repositoryService(),
                    packageHandlerService.downloadService(),
                    packageHandlerService.metadataServiceIndexer(),
                    packageHandlerService.analyticsService()).indexZipFile(artifact);
        } else {
            log.debug("Invalid Go file extension");
        }
    }

    public void afterCreate(PackageArtifact artifact) {
        indexIfNeeded(artifact);
    }

    /**
     * Deletion runs the same indexing path as creation, passing the deleted artifact itself.
     */
    public void afterDelete(PackageArtifact artifact) {
        indexIfNeeded(artifact);
    }

    /**
     * Only the target is indexed after a move; the source location does not go through
     * indexIfNeeded.
     */
    public void afterMove(PackageArtifact source, PackageArtifact target) {
        indexIfNeeded(target);
    }

    public void afterCopy(PackageArtifact source, PackageArtifact target) {
        indexIfNeeded(target);
    }

    /**
     * A folder whose name ends in .zip fails the isFile check, and the suffix test is
     * case-sensitive, so a file ending in .ZIP does not count as a Go file.
     */
    private boolean isGoFile(PackageArtifact artifact) {
        String fileName = artifact.getName();
        return artifact.isFile() &&
                (fileName.endsWith(GoFileType.MOD.toString()) || fileName.endsWith(GoFileType.ZIP.toString()));
    }
}
