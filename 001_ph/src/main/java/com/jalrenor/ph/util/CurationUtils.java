/*
 * Builds curation storage paths, forbidden-marker paths, lock keys and default block messages from
 * a download context. Curated copies sit under a fixed folder, keyed by the path without its first
 * element. The lock key joins the lock prefix, the repository key and that curated path.
 */
package com.jalrenor.ph.util;

import com.jalrenor.ph.acl.model.PackageDownloadContext;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public final class CurationUtils {
    public static final String JFROG_CURATED_FOLDER = ".jfrog/curated/";
    public static final String CURATED_LOCK = "curated-lock";
    public static final String FORBIDDEN_MARKER_SUFFIX = ".forbiddenMarker";
    public static final String FORBIDDEN_MESSAGE_PROPERTY = "message";

    public static String getForbiddenMarkerPath(final String curatePath) {
        return curatePath + FORBIDDEN_MARKER_SUFFIX;
    }

    public static String getDefaultForbiddenMessage(final String artifactName, final String path) {
        // A blank name (null, empty or whitespace) is left out, so the message names only the
        // path.
        if (StringUtils.isBlank(artifactName)) {
            return "This Package metadata with path %s is blocked by curation".formatted(path);
        }
        return "This Package metadata %s with path %s is blocked by curation".formatted(artifactName, path);
    }

    public static String getCuratedFilePath(final PackageDownloadContext downloadContext) {
        // Add /.jfrog/curated before the relative path
        final String path = downloadContext.getPath();
        final String name = PathUtils.stripFirstPathElement(path);

        // When stripping the first element leaves an empty name, the full path is placed under the
        // curated folder instead.
        if (StringUtils.isEmpty(name)) {
            return JFROG_CURATED_FOLDER + path;
        }

        return JFROG_CURATED_FOLDER + name;
    }

    public static String getCuratedLockKey(final PackageDownloadContext downloadContext) {
        final String repoKey = downloadContext.getRepoKey();
        final String path = getCuratedFilePath(downloadContext);

        // Example: repo key r with curated path P yields curated-lock/r/P.
        return String.join("/", CURATED_LOCK, repoKey, path);
    }
}
