/*
 * Contract a package type implements to curate metadata: build a curation request from the
 * metadata stream and download context, turn the curation response into a typed model, and
 * serialize that model back into a stream. The defaults take the curated file path from
 * CurationUtils, never skip the curation service call, and signal a blocked package by throwing.
 */
package com.jalrenor.ph.curation;

import com.jalrenor.ph.acl.exception.PackageBlockedByCurationException;
import com.jalrenor.ph.acl.exception.PackageCurationException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.model.curation.CurationRequest;
import com.jalrenor.ph.acl.model.curation.CurationResponse;
import com.jalrenor.ph.util.CurationUtils;

import java.io.InputStream;
import java.util.Optional;

public interface PackageVersionCurationController<T extends PackageMetadata> {
    CurationRequest createMetadataCurationRequest(InputStream is,
                                                  PackageDownloadContext packageDownloadContext);

    T getCuratedMetadataModel(CurationResponse response) throws PackageCurationException;

    InputStream toInputStream(T metadata);

    boolean isPackageSupported();

    default String getCuratedFilePath(PackageDownloadContext packageDownloadContext) {
        return CurationUtils.getCuratedFilePath(packageDownloadContext);
    }

    /**
     * A non-empty result supplies the metadata directly, so overriding this lets an implementation
     * answer without the curation service.
     */
    default Optional<T> returnMetadataSkippingCurationServiceCall(CurationRequest curationRequest) {
        // default value is empty to avoid skipping the curation service call
        return Optional.empty();
    }

    /**
     * Always throws PackageBlockedByCurationException carrying the given message.
     */
    default void throwPackageBlockedByCurationException(String errorMessage)
            throws PackageBlockedByCurationException {
        throw new PackageBlockedByCurationException(errorMessage);
    }
}
