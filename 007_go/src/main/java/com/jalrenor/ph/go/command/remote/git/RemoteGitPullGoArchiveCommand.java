/*
 * Fetches the source archive for a git-backed module version and turns it into a Go module zip.
 * The raw archive is downloaded into project/@v/version.zip and tagged with Go attributes.
 * GoZipStreamer rewrites it on the default task executor, and the result is uploaded under the .go
 * prefix. The response is then served from the cache copy of that rewritten zip.
 */
package com.jalrenor.ph.go.command.remote.git;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.command.remote.git.fetcher.RemoteGitFetcher;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.archive.CloseableZip;
import com.jalrenor.ph.go.utils.archive.GoZipStreamer;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerTaskExecutorSupplier;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.zip.ZipFile;

@Slf4j
public class RemoteGitPullGoArchiveCommand extends RemoteGoBaseCommand {

    /**
     * Keeps the rewritten zip at a separate path from the raw archive, which sits at the plain
     * resource path.
     */
    public static final String GO_CACHE_DIR = ".go";
    private final PackageHandlerTaskExecutorSupplier executorSupplier;
    private final PackageHandlerUploadService uploadService;
    private final RemoteGitFetcher remoteGitFetcher;

    public RemoteGitPullGoArchiveCommand(PackageHandlerService packageHandlerService,
                                         RemoteGitFetcher remoteGitFetcher) {
        super(packageHandlerService);
        this.remoteGitFetcher = remoteGitFetcher;
        this.executorSupplier = packageHandlerService.taskExecutorSupplier();
        this.uploadService = packageHandlerService.uploadService();
    }

    /**
     * Rethrows PackageException to the caller. Any other failure while streaming, rewriting or
     * uploading ends in a NOT_FOUND response.
     */
    public Response pullArchive(String repoKey, String projectName, String version) throws PackageException {
        String originalZipPath = getResourcePath(projectName, version, GoFileType.ZIP);
        // For example, project github.com/a/b and version v1.2.3 give .go/github.com/a/b/@v/v1.2.3
        // followed by the ZIP suffix.
        String modifiedZipPath = GO_CACHE_DIR + PATH_SEPARATOR + getResourcePath(projectName, version, GoFileType.ZIP);

        // if version is a go simulated version we need to convert it into git version and suffix
        String versionToSearch = remoteGitFetcher.convertVersionToGitRevision(projectName, version);
        // The base comes from getRemoteUrl, which is empty when the repository has no URL
        // configured.
        String archiveUrl = remoteGitFetcher.zipBallUrl(getRemoteUrl(repoKey), remoteGitFetcher.projectUrl, versionToSearch);

        log.debug("Downloading zip tarball from {} into {}/{}", archiveUrl, repoKey, originalZipPath);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, originalZipPath, archiveUrl);

        // Replace HEAD requests with GET for this download
        downloadContext.setReplaceHeadRequestWithGet(true);
        // Both resources stay open until the rewritten stream has been uploaded. They close in
        // reverse order, the ZipFile first and then the CloseableZip.
        try (CloseableZip closeableZip = new CloseableZip(artifactService.getStream(downloadContext));
             ZipFile originZipFile = closeableZip.getInternalFile()) {
            // Attributes go on the raw archive path before the rewrite starts, and a mod file at
            // that path would also be queued for indexing.
            setGoPropertiesOnPath(repoKey, originalZipPath, projectName, version);
            GoZipStreamer goZipStreamer = new GoZipStreamer(originZipFile, projectName, version, repoKey);
            // The rewritten stream is consumed by the upload inside this block, so it is closed
            // only after the upload has read it.
            try (InputStream is = goZipStreamer.modifyGoModule(executorSupplier.getDefaultTaskExecutor())) {
                log.debug("Storing modified zip tarball at {}/{}", repoKey, modifiedZipPath);
                securityService.callAsSystem( () -> uploadService.uploadToVirtualOrRemoteCache(repoKey, modifiedZipPath, is) );
            }
            // Serving the stored copy means the client receives exactly what was cached. If it
            // cannot be read, the client gets a 404.
            return responseFromCache(repoKey, modifiedZipPath);
        } catch (PackageException e) {
            log.error("Could not download zip tarball to '{}/{}' with an error: {}", repoKey, originalZipPath, e.getMessage());
            log.debug("", e);
            throw e;
        } catch (Exception e) {
            log.error("Could not download zip tarball to '{}/{}' with an error: {}", repoKey, originalZipPath, e.getMessage());
            log.debug("", e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

}
