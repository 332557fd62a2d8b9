package com.jalrenor.ph.swift.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SwiftManifestHelper {
    private static final Pattern MANIFEST_FILE_PATTERN = Pattern.compile("\\APackage(@swift-(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?)?\\.swift\\z");
    private static final Pattern MANIFEST_FILE_PATTERN_MANDATORY_VERSION = Pattern.compile("\\APackage@swift-(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?\\.swift\\z");

    /**
     * Get the Swift manifest file version from the path or name
     *
     * @param path The manifest file path (or name)
     * @return The Swift manifest file version, or an empty string if no version present.
     */
    public static String getManifestSwiftVersion(String path) {
        String res = "";
        if (path == null) {
            return res;
        }
        path = getManifestFileName(path);
        Matcher matcher = MANIFEST_FILE_PATTERN_MANDATORY_VERSION.matcher(path);
        if (matcher.find()) {
            res = path
                    .replace("Package@swift-", "")
                    .replace(".swift", "");
        }
        return res;
    }


    private static String getManifestFileName(String path) {
        if (path.contains("/")) {
            path = path.substring(path.lastIndexOf("/") + 1);
        }
        return path;
    }


    /**
     * Indicates if the name or the path is an valid manifest file name (with or without version)
     *
     * @param path The manifest file name or path
     * @return True when it's a valid manifest file name, false otherwise
     */
    public static boolean isManifestFile(String path) {
        // check with possible version
        path = getManifestFileName(path);
        Matcher matcher = MANIFEST_FILE_PATTERN.matcher(path);
        return matcher.find();
    }
}
