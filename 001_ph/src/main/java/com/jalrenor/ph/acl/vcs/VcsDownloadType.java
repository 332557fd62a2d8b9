package com.jalrenor.ph.acl.vcs;

/**
 * What a VCS archive download is for; decides the cache folder and, for a smart remote, the remote action.
 */
public enum VcsDownloadType {
    TAG,
    BRANCH,
    COMMIT,
    /** A dist archive of a Composer package, fetched from the upstream's vcs-dists. */
    COMPOSER
}
