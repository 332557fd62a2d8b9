/*
 * Serves pub packages stored in a local repository. download maps a name and version to the
 * archive path and streams it through the download service. getPackageMetadata builds the version
 * listing from the stored archives: it finds those tagged with the package's pub.name property and
 * reads each one's pubspec on a per-call worker pool.
 */
package com.jalrenor.ph.pub.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.model.PackageSearchContext;
import com.jalrenor.ph.pub.constant.PubConstants;
import com.jalrenor.ph.pub.constant.PubSystemProperties;
import com.jalrenor.ph.pub.model.PubMetadata;
import com.jalrenor.ph.pub.model.PubPackageMetadata;
import com.jalrenor.ph.pub.model.PubPackageVersionMetadata;
import com.jalrenor.ph.pub.utils.PubUtils;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PubLocalRepository extends PubBaseRepository implements PackageLocalRepository {

    public PubLocalRepository(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    @Override
    public Response download(String packageName, String version, String repoKey, HttpServletRequest httpRequest) {
        try {
            return packageHandlerService.downloadService().download(new PackageDownloadContext(repoKey, archivePath(packageName, version)));
        } catch (PackageException e) {
            // A PackageException becomes an error response that carries the exception's own status
            // and message.
            return error(e.getStatus(), e.getMessage());
        }
    }

    /**
     * The published versions: the archives carrying the package's pub.name, each described by its pubspec.yaml,
     * read by the metadata calculation workers.
     */
    @Override
    public PubPackageMetadata getPackageMetadata(String repoKey, String packageName) throws PackageException {
        // Only paths that pass isPubFile are kept, so other files carrying the same property never
        // become versions.
        List<PackageArtifact> archives = packageHandlerService.searchService()
                .findArtifactsByPropKeyAndVal(new PackageSearchContext(repoKey, ""), Map.of(PubConstants.PUB_NAME, packageName))
                .filter(artifact -> PubUtils.isPubFile(artifact.getPath())).toList();
        // This guarantees at least one version below, which versions.getLast() relies on.
        if (archives.isEmpty()) {
            throw new PackageNotFoundException("Package " + packageName + " was not found in " + repoKey);
        }
        // The pool size comes from the metadata workers system property, and the finally block
        // shuts the pool down whether the listing succeeds or throws.
        ExecutorService workers = packageHandlerService.taskExecutorSupplier().createCustomTaskExecutor(
                packageHandlerService.systemPropsService().getIntValue(PubSystemProperties.PUB_METADATA_CALCULATION_WORKERS_PROP));
        try {
            // All futures are collected before any join, so every archive is submitted before
            // waiting; joining in the same stream would read the archives one at a time. A failure
            // surfaces from join as a CompletionException. The natural order of
            // PubPackageVersionMetadata sorts the list, and its last element is reported as
            // latest.
            List<PubPackageVersionMetadata> versions = archives.stream()
                    .map(archive -> CompletableFuture.supplyAsync(() -> versionMetadata(archive), workers)).toList()
                    .stream().map(CompletableFuture::join).sorted().toList();
            return new PubPackageMetadata(packageName, false, null, versions.getLast(), versions);
        } finally {
            workers.shutdown();
        }
    }

    /**
     * The version comes from the pubspec inside the archive, not from its path. The creation time,
     * in epoch milliseconds, becomes an ISO-8601 UTC instant string.
     */
    private PubPackageVersionMetadata versionMetadata(PackageArtifact archive) {
        PubMetadata pubspec = PubUtils.extractMetadata(packageHandlerService.downloadService(), archive);
        return new PubPackageVersionMetadata(pubspec.getVersion(), pubspec, false, null, Instant.ofEpochMilli(archive.getCreated()).toString());
    }
}
