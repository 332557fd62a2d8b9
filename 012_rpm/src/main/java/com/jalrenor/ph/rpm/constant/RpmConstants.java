/*
 * Shared constants for locating repository metadata, recognising key file extensions and matching
 * metadata or temporary path segments.
 */
package com.jalrenor.ph.rpm.constant;

import java.util.Set;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class RpmConstants {
    public static final String REPOMD_PATH = "repodata/repomd.xml";
    public static final String REPO_DATA_DIR = "repodata/";
    public static final Set<String> KEYS = Set.of("gpg", "rsa", "asc", "pem", "crt", "cer", "key", "dsa");
    /**
     * Needs a whole segment named repodata: a/repodata/repomd.xml matches, a/myrepodata does not.
     */
    public static final Pattern REPODATA_PATTERN = Pattern.compile("(^|.*/)repodata($|/.*)");
    /**
     * The segment must be _tmp_ followed by at least 13 digits.
     */
    public static final Pattern TMP_PATTERN = Pattern.compile("(^|.*/)\\b_tmp_\\d{13,}($|/.*)");
    public static final String RPM_PROPERTY_PREFIX = "rpm.metadata";
    public static final String TEMP_FILE_PREFIX = "_tmp_";
}
