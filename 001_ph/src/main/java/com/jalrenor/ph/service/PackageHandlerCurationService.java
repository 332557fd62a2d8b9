/*
 * Declares curation hooks. These filter blocked versions out of a CurationRequest, produce curated
 * metadata as a stream or as an artifact through a PackageVersionCurationController, and offer a
 * per-repository check on whether filtering can be called.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.model.curation.CurationRequest;
import com.jalrenor.ph.acl.model.curation.CurationResponse;
import com.jalrenor.ph.acl.model.curation.CurationVersionForRequest;
import com.jalrenor.ph.curation.PackageMetadata;
import com.jalrenor.ph.curation.PackageVersionCurationController;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.Comparator;

public interface PackageHandlerCurationService {

    @Nullable
    CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest,
                                           String key);

    @Nullable
    CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest,
                                           @Nonnull Comparator<CurationVersionForRequest> curationVersionForRequestComparator);

    <T extends PackageMetadata> InputStream getCuratedMetadataStream(@Nonnull PackageDownloadContext downloadContext,
                                                                     PackageVersionCurationController<T> controller) throws PackageException;

    <T extends PackageMetadata> PackageArtifact getCuratedMetadataArtifact(@Nonnull PackageDownloadContext downloadContext,
                                                                           PackageVersionCurationController<T> controller) throws PackageException;

    /**
     * Takes a non-null repository key and answers whether filterBlockedVersions may be called for
     * that repository.
     */
    boolean canCallFilterBlockedVersions(@Nonnull String repoKey);

}
