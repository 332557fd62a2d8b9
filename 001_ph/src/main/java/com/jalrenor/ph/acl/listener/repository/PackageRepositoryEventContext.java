package com.jalrenor.ph.acl.listener.repository;

import jakarta.annotation.Nullable;

import org.talleto.common.repo.RepoInfo;

/**
 * One repository event: its type and the repository it concerns.
 */
public record PackageRepositoryEventContext(PackageRepositoryEventType eventType, String repoKey, @Nullable RepoInfo repoInfo) {
}
