/*
 * Names of HTTP headers for checksums, request origin, base-URL overrides and package and
 * repository identity, plus a subset used for curation.
 */
package com.jalrenor.ph.constants;

import java.util.Set;

public interface PackageArtifactoryHeaders {

    String CHECKSUM_SHA1 = "X-Checksum-Sha1";
    String CHECKSUM_MD5 = "X-Checksum-Md5";
    String CHECKSUM_256 = "X-Checksum-Sha256";

    String ORIGINAL_CLIENT_URI = "X-Orig-Client-Uri";
    String ARTIFACTORY_ORIGINATED = "X-Artifactory-Originated";
    String PASS_THROUGH_KEY = "X-Artifactory-Pass-Through";
    String JFROG_OVERRIDE_BASE_URL = "X-JFrog-Override-Base-Url";
    String ARTIFACTORY_OVERRIDE_BASE_URL = "X-Artifactory-Override-Base-Url";
    String PACKAGE_TYPE = "X-Artifactory-Package-Type";
    String REPO_KEY = "X-Artifactory-Repo-Key";
    String PROJECT_KEY = "X-Artifactory-Project-Key";
    String PACKAGE_URL = "X-Artifactory-Package-Url";
    String SERVER = "X-Artifactory-Server";
    String CURATION_WAIVER_REQUEST_KEY = "X-Artifactory-Curation-Request-Waiver";
    String ORIGIN_REMOTE_PATH = "X-Artifactory-Origin-Remote-Path";

    /**
     * Immutable set of the headers carrying repository and package identity for curation; Set.of
     * rejects duplicate entries when the interface initializes, so each header may appear once,
     * and lookups are case-sensitive, so callers must match this exact casing.
     */
    Set<String> CURATION_HEADERS_FOR_REPO = Set.of(
            PACKAGE_TYPE,
            PACKAGE_URL,
            REPO_KEY,
            PROJECT_KEY,
            SERVER,
            CURATION_WAIVER_REQUEST_KEY,
            PASS_THROUGH_KEY
    );
}
