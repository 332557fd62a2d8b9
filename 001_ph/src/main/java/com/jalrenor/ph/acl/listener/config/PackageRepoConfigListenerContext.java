package com.jalrenor.ph.acl.listener.config;

import jakarta.annotation.Nullable;

import org.talleto.common.repo.RepoInfo;

/**
 * A change of one repository's configuration; {@code repoInfo} may be null (e.g. for a deleted repository).
 */
public record PackageRepoConfigListenerContext(String repoKey, @Nullable RepoInfo repoInfo,
                                               PackageConfigChangedEventType packageConfigChangedEventType) {
}
