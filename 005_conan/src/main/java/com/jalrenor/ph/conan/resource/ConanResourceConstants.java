/*
 * Holds the path parameter names, route segments and protocol strings that ConanResource builds
 * its JAX-RS routes and JSON answers from; each parameter name must match a placeholder in the
 * resource's @Path templates.
 */
package com.jalrenor.ph.conan.resource;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class ConanResourceConstants {

    public static final String REPO_KEY = "repoKey";
    /**
     * Each of the four parts matches one or more of any character, slashes included.
     */
    public static final String PACKAGE_ROUTE = "{package: .+}/{version: .+}/{user: .+}/{channel: .+}";

    /**
     * The trailing slash lets the next segment follow directly, so V2_CONANS_ROOT + SEARCH is
     * "v2/conans/search".
     */
    public static final String V2_CONANS_ROOT = "v2/conans/";

    //PATH PARAM
    public static final String PACKAGE_V1 = "package";
    /**
     * v1 routes name their parameters "package" and "user" as in PACKAGE_ROUTE, while v2 routes
     * use "packageName" and "username".
     */
    public static final String USER_V1 = "user";
    public static final String PACKAGE_NAME = "packageName";
    public static final String VERSION = "version";
    public static final String USER = "username";
    public static final String CHANNEL = "channel";
    public static final String R_REV = "rRev";
    public static final String P_REV = "pRev";
    public static final String PACKAGE_ID = "packageId";
    public static final String PACKAGE_FILE_PATH = "packageFilePath";

    //ROUTES
    public static final String REVISIONS = "revisions";
    public static final String PACKAGES = "packages";
    /**
     * Also the JSON key of the file-list answer and of the remove_files request body.
     */
    public static final String FILES = "files";
    public static final String SEARCH = "search";
    public static final String LATEST = "latest";

    public static final String FORCE_AUTHENTICATION_PARAM = "FORCE_AUTHENTICATION_PARAM";

    public static final String SERVER_CAPABILITIES_HEADER = "X-Conan-Server-Capabilities";
    public static final String SERVER_CAPABILITIES = "revisions";
    /**
     * Matched case-insensitively against the Authorization header.
     */
    public static final String BASIC_AUTH_PREFIX = "Basic ";
    public static final String CONAN_MANIFEST = "conanmanifest.txt";
    /** The revision a v1 client (without revisions) uploads to. */
    public static final String V1_REVISION = "0";
    public static final String REMOVE_NOT_SUPPORTED = "Removing from a remote or virtual Conan repository is not supported";


}
