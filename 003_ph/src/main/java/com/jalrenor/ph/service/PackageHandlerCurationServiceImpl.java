/*
 * Serves package metadata filtered by a curation service and caches the filtered copy in the
 * remote cache repository. The stream and artifact entry points both run getCuratedMetadataCommon,
 * each passing a retriever for cached reads and a handler that either saves a result or returns
 * the original metadata. The common flow checks support, resolves the cache repo, tries the cache,
 * confirms the original exists, checks for a forbidden marker, takes a per-key lock, checks again,
 * builds a request through the controller, calls curation and saves. A blocked outcome leaves an
 * empty marker file that rejects later requests, while most other failures return the original
 * metadata.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageBlockedByCurationException;
import com.jalrenor.ph.acl.exception.PackageCurationException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageExpiredException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.acl.model.curation.CurationPackageForRequest;
import com.jalrenor.ph.acl.model.curation.CurationRequest;
import com.jalrenor.ph.acl.model.curation.CurationResponse;
import com.jalrenor.ph.acl.model.curation.CurationVersionForRequest;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageCurationService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.curation.PackageMetadata;
import com.jalrenor.ph.curation.PackageVersionCurationController;
import com.jalrenor.ph.util.CurationUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.concurrency.ConflictsGuard;

@Slf4j
public class PackageHandlerCurationServiceImpl implements PackageHandlerCurationService {

    /**
     * Content of the forbidden marker file: the file's presence carries the block, and any custom
     * message is kept in its "message" property, not in the bytes.
     */
    private static final byte[] EMPTY_MARKER_CONTENT = new byte[0];
    /**
     * Name of the conflicts guard whose per-key locks serialize curated metadata building; keys
     * inside it come from CurationUtils.getCuratedLockKey.
     */
    public static final String PACKAGE_METADATA_CURATION_LOCK = "PACKAGE-METADATA-CURATION";
    /**
     * System property giving the seconds to wait for the curation lock; getCuratedMetadataCommon
     * reads it on each call with a default of 60.
     */
    private static final String CURATED_LOCK_TIMEOUT_PROP = "curated.versions.cache.lock.period.seconds";
    private final PackageCurationService packageCurationService;
    private final PackageArtifactService packageArtifactService;

    private final PackageUploadService packageUploadService;
    private final PackageRepoService repoService;
    private final PackageHandlerConflictsGuardService conflictsGuardService;
    private final PackageHandlerSystemPropsService propsService;

    public PackageHandlerCurationServiceImpl(
            PackageCurationService packageCurationService,
            PackageArtifactService packageArtifactService,
            PackageUploadService packageUploadService,
            PackageHandlerConflictsGuardService conflictsGuardService,
            PackageHandlerSystemPropsService propsService,
            PackageRepoService repoService) {
        this.packageCurationService = packageCurationService;
        this.packageArtifactService = packageArtifactService;
        this.packageUploadService = packageUploadService;
        this.repoService = repoService;
        this.conflictsGuardService = conflictsGuardService;
        this.propsService = propsService;
    }

    @Override
    public boolean canCallFilterBlockedVersions(@Nonnull String repoName) {
        // Its result decides whether getCuratedMetadataCommon runs the curation flow at all or
        // returns the original metadata at once.
        return packageCurationService.canCallFilterBlockedVersions(repoName);
    }

    @Nullable
    @Override
    public CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest,
                                                  @Nonnull Comparator<CurationVersionForRequest> versionComparator) {
        return packageCurationService.filterBlockedVersions(curationRequest, versionComparator);
    }

    @Nullable
    @Override
    public CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest, String metadataPath) {
        // Only logging is added to the delegate call, chosen by package count: a null response
        // warns, two or more packages logs sent and blocked counts, exactly one logs that
        // package's version count, and zero warns; the response is returned as is, including null.
        CurationResponse curationResponse = packageCurationService.filterBlockedVersions(curationRequest);
        int packagesInRequest = curationRequest.packages().size();
        if (curationResponse == null) {
            log.warn("Curation filter blocked versions request returned null for {}:{}. {} packages sent to curation.",
                    curationRequest.repoName(), metadataPath, packagesInRequest);
        } else if (packagesInRequest >= 2) {
            log.info("Curation filter blocked versions request succeeded for {}:{}. {} packages sent to curation " +
                            "- {} and packages were return in the response.", curationRequest.repoName(),
                    metadataPath, packagesInRequest, curationResponse.blockedPackages().size());
        } else if (packagesInRequest == 1) {
            int versionsCount = curationRequest.packages().getFirst().versions().size();
            log.info("Curation filter blocked versions request succeeded for {}:{}. {} package versions sent to " +
                            "curation - {} packages version blocked.", curationRequest.repoName(), metadataPath,
                    versionsCount, curationResponse.blockedPackages().size());
        } else {
            log.warn("No packages found in the curation request for metadata path: {}", metadataPath);
        }
        return curationResponse;
    }

    @Override
    public <T extends PackageMetadata> InputStream getCuratedMetadataStream(
            @Nonnull PackageDownloadContext downloadContext, PackageVersionCurationController<T> controller)
            throws PackageException {
        // Stream variant: a cached curated file is read as a stream, a fresh save returns a new
        // stream of the saved metadata, and the fallback streams the original file.
        return getCuratedMetadataCommon(
                downloadContext,
                controller,
                packageArtifactService::getStream,
                new CuratedMetadataHandler<>() {
                    @Override
                    public InputStream saveAndReturn(PackageDownloadContext downloadContext,
                                                     PackageVersionCurationController<T> controller,
                                                     String repoKey,
                                                     String curatePath,
                                                     T curatedMetadata)
                            throws PackageException {
                        return saveInCacheAndReturnStream(downloadContext, controller, repoKey, curatePath,
                                curatedMetadata);
                    }

                    @Override
                    public InputStream getFallback(PackageDownloadContext downloadContext) throws PackageException {
                        return packageArtifactService.getStream(downloadContext);
                    }
                }
        );
    }

    @Override
    public <T extends PackageMetadata> PackageArtifact getCuratedMetadataArtifact(
            @Nonnull PackageDownloadContext downloadContext, PackageVersionCurationController<T> controller)
            throws PackageException {
        // Artifact variant: the cached curated artifact, the artifact produced by the upload, or
        // the original artifact as fallback.
        return getCuratedMetadataCommon(
                downloadContext,
                controller,
                packageArtifactService::getArtifact,
                new CuratedMetadataHandler<>() {
                    @Override
                    public PackageArtifact saveAndReturn(PackageDownloadContext downloadContext,
                                                         PackageVersionCurationController<T> controller,
                                                         String repoKey,
                                                         String curatePath,
                                                         T curatedMetadata)
                            throws PackageException {
                        return saveInCacheAndReturnArtifact(downloadContext, controller, repoKey, curatePath,
                                curatedMetadata);
                    }

                    @Override
                    public PackageArtifact getFallback(PackageDownloadContext downloadContext) throws PackageException {
                        return packageArtifactService.getArtifact(downloadContext);
                    }
                }
        );
    }

    /**
     * T is the controller's metadata model and R is the value returned to the caller, an
     * InputStream or a PackageArtifact, so one flow serves both public entry points.
     */
    private <T extends PackageMetadata, R> R getCuratedMetadataCommon(
            @Nonnull PackageDownloadContext downloadContext,
            PackageVersionCurationController<T> controller,
            CuratedMetadataRetriever<R> cachedRetriever,
            CuratedMetadataHandler<T, R> metadataHandler
    ) throws PackageException {

        String repoKey = downloadContext.getRepoKey();

        // Curation compliant version is turned off, so check it first
        if (!controller.isPackageSupported() || !canCallFilterBlockedVersions(repoKey)) {
            log.debug("Curation compliant version is off for repo: {}, returning original package", repoKey);
            return metadataHandler.getFallback(downloadContext);
        }

        String remoteCacheRepoKey;
        try {
            // Without a remote cache repo key there is nowhere to store the curated copy, so the
            // original is returned instead.
            remoteCacheRepoKey = repoService.getRemoteCacheRepoKey(repoKey);
        } catch (PackageNotFoundException e) {
            log.warn("Remote repository {} store artifacts locally is disabled. Skipping curation process", repoKey);
            return metadataHandler.getFallback(downloadContext);
        }
        // curatePath is where the curated copy lives and is distinct from
        // downloadContext.getPath(), the original metadata path; the forbidden marker path is also
        // derived from it.
        String curatePath = controller.getCuratedFilePath(downloadContext);

        try {
            log.debug("Trying to get cached curated metadata for repo: {}, path: {}", repoKey, curatePath);
            // Lock-free fast path; only a miss or an expired copy falls through, and any other
            // PackageException propagates to the caller.
            return cachedRetriever.retrieve(remoteCacheRepoKey, curatePath);
        } catch (PackageExpiredException | PackageNotFoundException e) {
            log.debug("Curated compliant version metadata not found or expired for repo: {}, path: {}.",
                    repoKey, curatePath);
        }

        // The original artifact is fetched only to prove it exists; its PackageException is
        // rethrown rather than falling back, because the fallback reads the same missing file.
        try {
            // Checking that original metadata exists
            packageArtifactService.getArtifact(downloadContext);
        } catch (PackageException e) {
            // Original artifact not found. There is no point to run complaint version selection because there is no
            // data to process
            log.debug("Origin metadata not found for repo: {}, path: {}. Will not run complaint version selection.",
                    downloadContext.getRepoKey(),
                    downloadContext.getPath());
            throw e;
        }

        // Checked before locking so a package already known to be blocked fails immediately,
        // without waiting on the lock or calling curation.
        throwIfForbiddenMarkerPresent(controller, remoteCacheRepoKey, curatePath, downloadContext.getPath());

        final String curatedLockKey = CurationUtils.getCuratedLockKey(downloadContext);
        final ConflictsGuard<String> conflictsGuard = conflictsGuardService
                .getConflictsGuard(PACKAGE_METADATA_CURATION_LOCK);

        int curatedLockTimeoutSec = propsService.getIntValue(CURATED_LOCK_TIMEOUT_PROP, 60);
        boolean locked = false;
        try {
            log.debug("Trying to lock on curated key: {}", curatedLockKey);
            // Waits up to the configured seconds; false means another thread held the key for the
            // whole wait.
            locked = conflictsGuard.tryToLock(curatedLockKey, curatedLockTimeoutSec, TimeUnit.SECONDS);
            if (!locked) {
                // We failed to lock no point to wait and build the compliant version. Just return the original file
                log.debug("Failed to lock on curated key: {} after {} seconds, returning original package",
                        curatedLockKey, curatedLockTimeoutSec);
                // The finally block skips unlocking here because locked is still false.
                return metadataHandler.getFallback(downloadContext);
            }

            return handleCuratedMetadataCreationCommon(downloadContext, controller, repoKey, remoteCacheRepoKey,
                    curatePath, cachedRetriever, metadataHandler);

        } catch (PackageBlockedByCurationException e) {
            // Critical exception must be thrown and not ignored
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers up the stack before falling back to the
            // original metadata.
            Thread.currentThread().interrupt();
            log.warn("There was an issue while trying to lock the curated file path: {}", curatedLockKey, e);
        } catch (Exception e) {
            log.warn("Failed to create curated compliant version file with an error: {}", e.getMessage());
            log.debug("", e);
        } finally {
            try {
                // Unlocks only a lock this call acquired; an unlock error is logged so it cannot
                // replace the result or exception already on its way out.
                if (locked) {
                    conflictsGuard.unlock(curatedLockKey);
                }
            } catch (Exception e) {
                log.error("Failed to unlock curated file path: {}", curatedLockKey, e);
            }
            log.debug("Unlocking curated file path: {}", curatedLockKey);
        }
        // Reached only after an interrupt or a non-blocking exception inside the locked section.
        return metadataHandler.getFallback(downloadContext);
    }

    // Synchronized to ensure that only one thread can handle curated metadata creation at a time for a specific key.
    // The getCuratedMetadataCommon method uses ConflictsGuard to provide this synchronization.
    private <T extends PackageMetadata, R> R handleCuratedMetadataCreationCommon(
            PackageDownloadContext downloadContext,
            PackageVersionCurationController<T> controller,
            String repoKey,
            String remoteCacheRepoKey,
            String curatePath,
            CuratedMetadataRetriever<R> cachedRetriever,
            CuratedMetadataHandler<T, R> metadataHandler
    ) throws InterruptedException, PackageException {
        // Checked again under the lock because the thread that held it may have stored a marker
        // while this one waited.
        throwIfForbiddenMarkerPresent(controller, remoteCacheRepoKey, curatePath, downloadContext.getPath());
        try {
            // try again to see if curated metadata is not already populated during the time of using the lock
            return cachedRetriever.retrieve(remoteCacheRepoKey, curatePath);
        } catch (PackageExpiredException | PackageNotFoundException e) {
            log.debug("Curated metadata is still not found or expired for repo: {}, path: {}. Status: {}, message: {}",
                    repoKey, curatePath, e.getStatus(), e.getMessage());
        }

        log.info("Building compliant version metadata for repo: {}, path: {}", repoKey, curatePath);
        // The original stream stays open until the whole build and save finish; an IOException
        // from reading or closing it leads to the fallback.
        try (InputStream originPkgStream = packageArtifactService.getStream(downloadContext)) {

            CurationRequest curationRequest =
                    controller.createMetadataCurationRequest(originPkgStream, downloadContext);

            // Skipping flow if controller decide to skip entering to call curation service filterBlockedVersions
            // e.g., if return immediately the original stream and don't need to save a curated one
            Optional<T> originalMetadata = controller.returnMetadataSkippingCurationServiceCall(curationRequest);
            // A present value means the controller produced the final metadata itself; it is still
            // passed to saveAndReturn, so it is cached and any old forbidden marker is removed.
            if (!originalMetadata.isEmpty()) {
                log.debug("Controller skipping call to filterBlockedVersions. Returning original stream for repo: {}, path: {}",
                        repoKey, curatePath);
                return metadataHandler.saveAndReturn(downloadContext, controller, repoKey, curatePath, originalMetadata.get());
            }

            // Guarded so the nested loop over every version runs only when debug logging is on.
            if (log.isDebugEnabled()) {
                curationRequest.packages().forEach(packageMetadata ->
                        packageMetadata.versions().forEach(version ->
                                log.debug("release date: {} version : {}", version.releaseDate(), version.version())
                        )
                );
            }
            CurationResponse curationResponse;
            try {
                log.debug("Executing curation filter blocked versions request for repo: {}, path: {}", repoKey, curatePath);
                // Any exception here returns the original metadata and caches nothing, so the next
                // request tries curation again; a null response is passed on to the controller.
                curationResponse = packageCurationService.filterBlockedVersions(curationRequest);
                // The first count is the version count of the first package, or 0 with no
                // packages; the second is the blocked count, or 0 for a null response.
                log.info("Curation filter blocked versions request succeeded for repo: {}, path: {}. {} packages sent " +
                                "to curation - {} packages blocked.", repoKey, curatePath, curationRequest.packages().isEmpty() ? 0 : curationRequest.packages().get(0).versions().size(),
                        curationResponse == null ? 0 : curationResponse.blockedPackages().size());
            } catch (Exception e) {
                log.warn("Curation compliant version request failed for repo: {}, path: {} with an error: {}",
                        repoKey, curatePath, e.getMessage());
                log.debug("", e);
                return metadataHandler.getFallback(downloadContext);
            }
            final T curatedMetadata;
            try {
                // The controller turns the response, which may be null, into the curated model and
                // decides whether the package is blocked.
                curatedMetadata = controller.getCuratedMetadataModel(curationResponse);
            } catch (PackageBlockedByCurationException e) {
                // The marker is saved before rethrowing so later requests stop at
                // throwIfForbiddenMarkerPresent without calling curation; the public reason
                // becomes its stored message.
                saveForbiddenMarker(repoKey, curatePath, downloadContext.getPath(), e.getPublicReason());
                throw e;
            } catch (PackageCurationException e) {
                log.warn("Curation compliant version failed for repo: {}, path: {} with an error: {}",
                        repoKey, curatePath, e.getMessage());
                log.debug("", e);
                return metadataHandler.getFallback(downloadContext);
            }
            log.debug("Successfully built compliant version metadata for repo: {}, path: {}", repoKey, curatePath);
            return metadataHandler.saveAndReturn(downloadContext, controller, repoKey, curatePath, curatedMetadata);

        } catch (PackageBlockedByCurationException e) {
            throw e;
        } catch (IOException e) {
            ExceptionLogUtils.debugOrWarn(log, String.format("Failed to read original metadata stream for repo: %s, path: %s. " +
                    "Returning original input stream", repoKey, curatePath), e);
            return metadataHandler.getFallback(downloadContext);
        }
    }

    /**
     * Reads the marker at getForbiddenMarkerPath(curatePath) in the cache repo; when it is found,
     * the controller throws the blocked exception, while a missing or expired marker or any other
     * read error returns normally, so a failed read never blocks a request.
     */
    private <T extends PackageMetadata> void throwIfForbiddenMarkerPresent(PackageVersionCurationController<T> controller,
                                                                           String remoteCacheRepoKey,
                                                                           String curatePath,
                                                                           String metadataPath)
            throws PackageBlockedByCurationException {
        String forbiddenMarkerPath = CurationUtils.getForbiddenMarkerPath(curatePath);
        String message;
        try {
            PackageArtifact marker = packageArtifactService.getArtifact(remoteCacheRepoKey, forbiddenMarkerPath);
            message = resolveForbiddenMessage(marker, metadataPath);
        } catch (PackageNotFoundException | PackageExpiredException e) {
            log.debug("Forbidden marker not found or expired for repo: {}, path: {}. Status: {}, message: {}",
                    remoteCacheRepoKey, forbiddenMarkerPath, e.getStatus(), e.getMessage());
            return;
        } catch (PackageException e) {
            log.debug("Failed to read forbidden marker for repo: {}, path: {}", remoteCacheRepoKey, forbiddenMarkerPath);
            return;
        }
        log.debug("Forbidden marker found for repo: {}, path: {}", remoteCacheRepoKey, forbiddenMarkerPath);
        controller.throwPackageBlockedByCurationException(message);
    }

    /**
     * Uses the first value of the marker's "message" property when it is not blank, and otherwise
     * the default message for the metadata path; for example, a property holding "Blocked by
     * policy" gives that text, while no property or one holding "  " gives the default.
     */
    private String resolveForbiddenMessage(PackageArtifact marker, String metadataPath) {
        Collection<String> messageValues = marker.getProperties() == null
                ? null
                : marker.getProperties().get("message");
        String propertyMessage = messageValues == null
                ? null
                : messageValues.stream().findFirst().orElse(null);
        if (StringUtils.isNotBlank(propertyMessage)) {
            return propertyMessage;
        }
        return CurationUtils.getDefaultForbiddenMessage(null, metadataPath);
    }

    /**
     * Writes an empty system-generated marker and attaches a "message" attribute only when the
     * text differs from the default, since resolveForbiddenMessage rebuilds the default anyway.
     * Save errors are only logged, so the caller still throws the blocked exception.
     */
    private void saveForbiddenMarker(String repoKey, String curatePath, String metadataPath, String curationMessage) {
        String forbiddenMarkerPath = CurationUtils.getForbiddenMarkerPath(curatePath);
        String defaultMessage = CurationUtils.getDefaultForbiddenMessage(null, metadataPath);
        // A blank or null curation message falls back to the default, so messageToStore is never
        // null at the equals check below.
        String messageToStore = StringUtils.isBlank(curationMessage) ? defaultMessage : curationMessage;
        try {
            log.debug("Saving forbidden marker for repo: {}, path: {}", repoKey, forbiddenMarkerPath);
            PackageUploadContextImpl uploadContext = new PackageUploadContextImpl(repoKey, forbiddenMarkerPath)
                    .setContent(new ByteArrayInputStream(EMPTY_MARKER_CONTENT))
                    .setSystemGenerated(true);
            packageUploadService.upload(uploadContext);
            if (!messageToStore.equals(defaultMessage)) {
                repoService.addAttribute(repoKey, forbiddenMarkerPath, "message", Set.of(messageToStore), true);
            }
        } catch (Exception ex) {
            log.warn("Failed to save forbidden marker for repo: {}, path: {} ({})",
                    repoKey, forbiddenMarkerPath, ex.getMessage());
            log.debug("", ex);
        }
    }

    /**
     * Runs before each curated save so a package that is no longer blocked is not rejected by a
     * stale marker. It deletes only what exists locally, and any error is logged at debug and
     * ignored.
     */
    private void removeForbiddenMarker(String repoKey, String curatePath) {
        String forbiddenMarkerPath = CurationUtils.getForbiddenMarkerPath(curatePath);
        try {
            if (!repoService.existLocally(repoKey, forbiddenMarkerPath)) {
                log.debug("Forbidden marker does not exist for repo: {}, path: {}", repoKey, forbiddenMarkerPath);
                return;
            }
            repoService.undeployArtifact(repoKey, forbiddenMarkerPath);
            log.debug("Removed forbidden marker for repo: {}, path: {}", repoKey, forbiddenMarkerPath);
        } catch (Exception e) {
            log.debug("Forbidden marker not removed for repo: {}, path: {} ({})",
                    repoKey, forbiddenMarkerPath, e.getMessage());
        }
    }

    /**
     * Uploads the serialized metadata to the cache and then serializes it a second time for the
     * caller. Any failure in serializing or uploading returns the original stream, and only a
     * failure to read that original propagates.
     */
    private <T extends PackageMetadata> InputStream saveInCacheAndReturnStream(
            PackageDownloadContext downloadContext,
            PackageVersionCurationController<T> controller,
            String repoKey, String curatePath, T curatedMetadata) throws PackageException {
        log.debug("Got curated metadata for repo: {}, path: {}, trying to save it.", repoKey, curatePath);
        removeForbiddenMarker(repoKey, curatePath);
        try (InputStream curatedMetadataStream = controller.toInputStream(curatedMetadata)) {
            packageUploadService.uploadToVirtualOrRemoteCacheV2(repoKey, curatePath, curatedMetadataStream);
            // Stream object was used up, creating a new one
            return controller.toInputStream(curatedMetadata);
        } catch (Exception e) {
            log.error("Failed to save compliant version metadata for repo: {}, path: {} with an error: {}. Returning original input stream",
                    repoKey, curatePath, e.getMessage());
            log.debug("", e);
            // Failed to cache, return original stream
            return packageArtifactService.getStream(downloadContext);
        }
    }

    /**
     * Returns the artifact produced by the upload, so no second serialization is needed; any
     * failure returns the original artifact instead.
     */
    private <T extends PackageMetadata> PackageArtifact saveInCacheAndReturnArtifact(
            PackageDownloadContext downloadContext,
            PackageVersionCurationController<T> controller,
            String repoKey, String curatePath, T curatedMetadata) throws PackageException {
        log.debug("Saving curated metadata for repo: {}, path: {}", repoKey, curatePath);
        removeForbiddenMarker(repoKey, curatePath);
        try (InputStream curatedMetadataStream = controller.toInputStream(curatedMetadata)) {
            return packageUploadService.uploadToVirtualOrRemoteCacheV2(repoKey, curatePath, curatedMetadataStream);
        } catch (Exception e) {
            log.error("Failed to save compliant version metadata for repo: {}, path: {} with an error: {}. Returning original metadata artifact",
                    repoKey, curatePath, e.getMessage());
            log.debug("", e);
            // Failed to cache, return original artifact
            return packageArtifactService.getArtifact(downloadContext);
        }
    }

    /**
     * Reads the cached curated copy; a miss must surface as PackageNotFoundException or
     * PackageExpiredException so the flow goes on to build the copy.
     */
    private interface CuratedMetadataRetriever<R> {
        R retrieve(String remoteCacheRepoKey, String curatePath) throws PackageException;
    }

    /**
     * saveAndReturn caches a built model and returns it in the caller's form; getFallback returns
     * the untouched original metadata.
     */
    private interface CuratedMetadataHandler<T extends PackageMetadata, R> {
        R saveAndReturn(PackageDownloadContext downloadContext,
                        PackageVersionCurationController<T> controller,
                        String repoKey, String curatePath,
                        T curatedMetadata) throws PackageException;
        R getFallback(PackageDownloadContext downloadContext) throws PackageException;
    }

}
