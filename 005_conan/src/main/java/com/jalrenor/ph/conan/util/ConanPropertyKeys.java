/*
 * String property keys for Conan metadata, all but the last built on the "conan." prefix. Package
 * fields sit under "conan.package.". The settings and options prefixes end in a dot so that a
 * setting or option name can be appended.
 */
package com.jalrenor.ph.conan.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class ConanPropertyKeys {

    // conan parsed metadata properties
    public static final String CONAN_PREFIX = "conan.";
    public static final String PACKAGE_PREFIX = CONAN_PREFIX + "package.";
    /**
     * Resolves to "conan.package.name", and the keys below follow the same pattern.
     */
    public static final String PACKAGE = PACKAGE_PREFIX + "name";
    public static final String VERSION = PACKAGE_PREFIX + "version";
    public static final String USER = PACKAGE_PREFIX + "user";
    public static final String CHANNEL = PACKAGE_PREFIX + "channel";
    public static final String AUTHOR = PACKAGE_PREFIX + "author";
    public static final String LICENSE = PACKAGE_PREFIX + "license";
    public static final String URL = PACKAGE_PREFIX + "url";
    public static final String VENDOR = PACKAGE_PREFIX + "vendor";
    public static final String SETTINGS_PREFIX = CONAN_PREFIX + "settings.";
    public static final String REQUIRES = CONAN_PREFIX + "requires";
    public static final String OPTIONS_PREFIX = CONAN_PREFIX + "options.";
    public static final String RECIPE_HASH = CONAN_PREFIX + "recipe_hash";
    /**
     * Standalone prefix that does not start with "conan.".
     */
    public static final String HEADER_PROPERTY_PREFIX = "artifact_property_";
}
