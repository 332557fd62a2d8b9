package com.jalrenor.ph.acl.listener.config;

/**
 * The kind of a configuration change.
 */
public enum PackageConfigChangedEventType {
    REPO_CREATE,
    REPO_UPDATE,
    REPO_DELETE
}
