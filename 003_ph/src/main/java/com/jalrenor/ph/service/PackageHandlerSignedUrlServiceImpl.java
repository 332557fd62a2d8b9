/*
 * Passes signed-URL work straight to a PackageSignedUrlService: creating a URL for a server, path,
 * optional internal repository key and lifetime, and reading back the internal repository tied to
 * the current signed-URL authentication.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.service.PackageSignedUrlService;

import jakarta.annotation.Nullable;

import lombok.NonNull;

public class PackageHandlerSignedUrlServiceImpl implements PackageHandlerSignedUrlService {
    private final PackageSignedUrlService packageSignedUrlService;

    public PackageHandlerSignedUrlServiceImpl(PackageSignedUrlService packageSignedUrlService) {
        this.packageSignedUrlService = packageSignedUrlService;
    }

    @NonNull
    public String createSignedUrl(@NonNull String serverUrl, @NonNull String path, @Nullable String internalRepoKey, @NonNull Long validForSeconds) throws PackageException {
        return packageSignedUrlService.createSignedUrl(serverUrl, path, internalRepoKey, validForSeconds);
    }

    @Nullable
    public String getInternalRepoFromSignedUrlAuthentication() {
        return packageSignedUrlService.getInternalRepoFromSignedUrlAuthentication();
    }
}
