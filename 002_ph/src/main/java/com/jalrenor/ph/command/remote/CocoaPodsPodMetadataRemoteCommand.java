/*
 * Fetches the JSON metadata of one pod version from the remote repository and returns it as a
 * PodMetadata object. The download service reads it through a context that holds the repo key, a
 * cache path and an alternative URL. The cache path is built from the three hash segments, the
 * package name and the version. Before returning, the metadata's source URL is adjusted for the
 * incoming request. A download failure is logged and rethrown unchanged, while a read or parse
 * failure is logged and becomes an internal server error.
 */
package com.jalrenor.ph.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.PodMetadata;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.util.CocoaPodsUtils;
import com.jalrenor.ph.util.PodSpecSourceUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CocoaPodsPodMetadataRemoteCommand {
    /**
     * Used twice per call: once to build the alternative URL and once to rewrite the source URL in
     * the parsed metadata.
     */
    private final PackageHandlerArtifactoryConfigService configService;
    private final PackageHandlerArtifactService downloadService;

    public CocoaPodsPodMetadataRemoteCommand(@NonNull PackageHandlerArtifactoryConfigService configService, @NonNull PackageHandlerArtifactService downloadService) {
        this.configService = configService;
        this.downloadService = downloadService;
    }

    public PodMetadata getMetadata(@NonNull String repoKey, @NonNull String firstDigit, @NonNull String secondDigit, @NonNull String thirdDigit,
                                   @NonNull String packageName, @NonNull String version, @NonNull HttpServletRequest request) throws PackageException {

        String alternativePodMetadataUrl = CocoaPodsUtils.getCdnMetadataPackageAlternativeUrl(repoKey, firstDigit, secondDigit, thirdDigit, packageName, version, configService);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey,
                CocoaPodsUtils.getCdnMetadataPackageCachePath(firstDigit, secondDigit, thirdDigit, packageName, version),  alternativePodMetadataUrl);
        // The try-with-resources closes the stream whether parsing succeeds or either catch branch
        // runs.
        try (InputStream metadataStream = downloadService.getStream(downloadContext)) {
            log.info("Fetching remote pod metadata for repository: {}, package:{}, version:{}", downloadContext.getRepoKey(), packageName, version);
            PodMetadata metadata = CocoaPodsUtils.COCOAPODS_MAPPER_JSON.readValue(metadataStream, PodMetadata.class);
            // The same metadata object is returned after this call, so any source rewrite has to
            // happen on that object in place.
            PodSpecSourceUtils.modifySourceUrl(repoKey, metadata, request, configService);
            return metadata;

        } catch (PackageException packageException) {
            log.warn("Failed to download remote pod metadata for repository: {}, package:{}, version:{}, error: {}",
                    downloadContext.getRepoKey(), packageName, version, packageException.getMessage());
            // SLF4J treats the trailing exception argument as the throwable, so the stack trace
            // appears only at debug level; the warn line above keeps just the message.
            log.debug("Failed to download remote pod metadata for repository: {}, package:{}, version:{}",
                    downloadContext.getRepoKey(), packageName, version, packageException);
            // Rethrown as-is so the caller sees the specific PackageException subtype from the
            // download rather than a generic server error.
            throw packageException;
        } catch (IOException ioException) {
            log.warn("Failed to parse or read remote pod metadata for repository: {}, package:{}, version:{}, error: {}",
                    downloadContext.getRepoKey(), packageName, version, ioException.getMessage());
            log.debug("Failed to parse or read remote pod metadata for repository: {}, package:{}, version:{}",
                    downloadContext.getRepoKey(), packageName, version, ioException);
            // Only the message is carried into the new exception; the full cause survives only in
            // the debug log above.
            throw new PackageInternalServerError(ioException.getMessage());
        }
    }
}
