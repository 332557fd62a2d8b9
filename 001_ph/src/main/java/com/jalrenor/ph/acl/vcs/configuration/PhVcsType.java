package com.jalrenor.ph.acl.vcs.configuration;

/**
 * The version control system a VCS remote repository proxies.
 */
public enum PhVcsType {
    GIT
}
