/*
 * Declares creation of a signed URL for a repository path with an expiry in seconds, and lookup of
 * the internal repository tied to the current signed-URL authentication.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.NonNull;

public interface PackageHandlerSignedUrlService {
    @Nonnull
    String createSignedUrl(@Nonnull String repoKey, @Nonnull String path, @Nullable String internalRepo, @NonNull Long expirySeconds) throws PackageException;

    @Nullable
    String getInternalRepoFromSignedUrlAuthentication();
}
