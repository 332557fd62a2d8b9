package com.jalrenor.ph.acl.listener.repository;

public enum PackageRepositoryEventType {
    /** Content was imported into the repository. */
    REPO_IMPORT
}
