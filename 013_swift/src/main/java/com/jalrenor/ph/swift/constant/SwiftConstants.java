/*
 * Holds the fixed strings for Swift registry support: file names, URL parts, media and content
 * types, header names and property keys. Several are built by joining SWIFT_NEW_API or
 * SWIFT_BASE_MEDIA_TYPE with a suffix. The private constructor stops the class from being
 * instantiated.
 */
package com.jalrenor.ph.swift.constant;

import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SwiftConstants {
    public static final String SWIFT_NEW_API = "swift";
    public static final String SWIFT_BASE_URL_KEY = "baseUrl";
    public static final String CACHE_DIRECTORY = ".swift";
    public static final String MANIFEST = "Package.swift";
    public static final String RELEASES = "releases.json";
    public static final String RELEASE_INFO = "release_info.json";
    public static final String IDENTIFIERS = "identifiers";
    /**
     * Evaluates to "identifiers.json". The qualified name is needed for this forward reference to
     * compile. It reads ".json" only because JSON_SUFFIX is a compile-time constant; if
     * JSON_SUFFIX were not a constant, this line would read null here.
     */
    public static final String IDENTIFIERS_FILE = IDENTIFIERS + SwiftConstants.JSON_SUFFIX;
    public static final String EXTERNAL_SWIFT_PACKAGE_PREFIX = "_external";
    public static final String RESOURCE_NAME = "source-archive";
    public static final String SWIFT_API = "api/" + SWIFT_NEW_API;
    public static final String RESOURCE_METADATA_NAME = "metadata";
    public static final String REPOSITORY_URLS = "repositoryURLs";
    public static final String SWIFT_PACKAGE_SUFFIX = ".zip";
    public static final String SWIFT_FILE_SUFFIX = ".swift";
    public static final String JSON_SUFFIX = ".json";
    public static final int METADATA_FILES = 2;
    public static final String CONTENT_VERSION_VALUE = "1";
    public static final String SWIFT_BASE_MEDIA_TYPE = "application/vnd.swift.registry.v1";
    /**
     * These three yield the "+zip", "+json" and "+swift" variants of
     * "application/vnd.swift.registry.v1".
     */
    public static final String SWIFT_ZIP_MEDIA_TYPE = SWIFT_BASE_MEDIA_TYPE + "+zip";
    public static final String SWIFT_JSON_MEDIA_TYPE = SWIFT_BASE_MEDIA_TYPE + "+json";
    public static final String SWIFT_MEDIA_TYPE = SWIFT_BASE_MEDIA_TYPE + "+swift";
    public static final String MANIFEST_CONTENT_TYPE = "text/x-swift";
    public static final String SWIFT_SOURCE_ARCHIVE_CONTENT_TYPE = "application/zip";
    public static final String CONTENT_VERSION = "Content-Version";
    /**
     * Set.of gives an immutable set, so callers cannot add protocols at runtime.
     */
    public static final Set<String> SUPPORTED_PROTOCOLS = Set.of("http", "https");
    public static final String SWIFT_PROBLEM_CONTENT_TYPE = "application/problem+json";
    /**
     * Property keys under the "swift." prefix, for example "swift.identifier.", "swift.name" and
     * "swift.swift.versions".
     */
    public static final String SWIFT_IDENTIFIER_PREFIX = SWIFT_NEW_API + ".identifier.";
    public static final String SWIFT_PACKAGE_ID = SWIFT_NEW_API + ".name";
    public static final String SWIFT_VERSION = SWIFT_NEW_API + ".version";
    public static final String MANIFEST_SWIFT_VERSIONS = SWIFT_NEW_API + ".swift.versions";
    public static final String SWIFT_RELEASE_METADATA_PROPERTY = SWIFT_NEW_API + ".release.metadata";
}
