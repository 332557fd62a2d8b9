package com.jalrenor.ph.pub.constant;

/**
 * Constants used by the pub handler resources.
 */
public class PubResourceConstants {

    public static final String PATH_ROOT = "pub";

    public static final String REPO_KEY = "repoKey";
}
