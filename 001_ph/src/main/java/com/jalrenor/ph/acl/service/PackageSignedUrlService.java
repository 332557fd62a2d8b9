package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;

import jakarta.annotation.Nullable;

/**
 * The host's signed URLs. Implemented by the host.
 */
public interface PackageSignedUrlService {

    String createSignedUrl(String serverUrl, String path, @Nullable String internalRepoKey, Long validForSeconds) throws PackageException;

    /** The repository the current request's signed URL was created for; null when not authenticated by one. */
    @Nullable
    String getInternalRepoFromSignedUrlAuthentication();
}
