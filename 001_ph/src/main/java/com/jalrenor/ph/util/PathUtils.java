package com.jalrenor.ph.util;

import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;

/**
 * Helpers for '/'-separated repository paths and URLs. All methods accept null.
 */
@UtilityClass
public final class PathUtils {
    public static final String PATH_SEPARATOR = "/";
    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();

    public static String trimTrailingSlashes(String path) {
        return StringUtils.stripEnd(path, PATH_SEPARATOR);
    }

    public static String trimLeadingSlashes(String path) {
        return StringUtils.stripStart(path, PATH_SEPARATOR);
    }

    public static String trimSlashes(String path) {
        return StringUtils.strip(path, PATH_SEPARATOR);
    }

    /**
     * Idempotent: a value already ending with '/' is returned as is; null and "" are unchanged.
     */
    public static String addTrailingSlash(String path) {
        if (StringUtils.isEmpty(path) || path.endsWith(PATH_SEPARATOR)) {
            return path;
        }
        return path + PATH_SEPARATOR;
    }

    /**
     * Collapses runs of '/' into one, keeping the '//' after a "scheme:".
     */
    public static String normalizeSlashes(String path) {
        if (path == null) {
            return null;
        }
        int schemeEnd = path.indexOf("://");
        String scheme = "";
        if (schemeEnd > 0 && path.substring(0, schemeEnd).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            scheme = path.substring(0, schemeEnd + 3);
            path = path.substring(schemeEnd + 3);
        }
        return scheme + path.replaceAll("/{2,}", PATH_SEPARATOR);
    }

    /**
     * "a/b/c" and "a/b/c/" give "a/b"; a path without '/' gives "".
     */
    public static String getParent(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = trimTrailingSlashes(path);
        int idx = trimmed.lastIndexOf('/');
        return idx < 0 ? "" : trimmed.substring(0, idx);
    }

    /**
     * Last non-empty element: "a/b/" gives "b".
     */
    public static String getLastPathElement(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = trimTrailingSlashes(path);
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /**
     * Text after the last '/', or the whole value if there is none.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Extension of the last element without the dot ("x.tar.gz" gives "gz"), or null if it has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int idx = name.lastIndexOf('.');
        return idx < 0 ? null : name.substring(idx + 1);
    }

    public static String stripExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int idx = name.lastIndexOf('.');
        return idx < 0 ? path : path.substring(0, path.length() - name.length() + idx);
    }

    /**
     * "/repo/a/b" gives "repo".
     */
    public static String getFirstPathElement(String path) {
        String trimmed = trimLeadingSlashes(path);
        if (trimmed == null) {
            return null;
        }
        int idx = trimmed.indexOf('/');
        return idx < 0 ? trimmed : trimmed.substring(0, idx);
    }

    /**
     * "repo/a/b" gives "a/b"; a single element gives "".
     */
    public static String stripFirstPathElement(String path) {
        String trimmed = trimLeadingSlashes(path);
        if (trimmed == null) {
            return null;
        }
        int idx = trimmed.indexOf('/');
        return idx < 0 ? "" : trimmed.substring(idx + 1);
    }

    /**
     * The non-empty '/'-separated elements.
     */
    public static String[] getPathElements(String path) {
        if (path == null) {
            return new String[0];
        }
        return Arrays.stream(path.split(PATH_SEPARATOR)).filter(StringUtils::isNotEmpty).toArray(String[]::new);
    }

    public static int getDepth(String path) {
        return getPathElements(path).length;
    }

    public static boolean isFolderPath(String path) {
        return path != null && path.endsWith(PATH_SEPARATOR);
    }

    /**
     * A comma-separated Ant pattern list: trimmed, without empty entries.
     */
    public static List<String> includesExcludesPatternToStringList(String patterns) {
        if (StringUtils.isBlank(patterns)) {
            return List.of();
        }
        return Arrays.stream(patterns.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toList();
    }

    /**
     * True when the path matches an include (no includes means all) and no exclude.
     */
    public static boolean isPathPatternValid(String path, List<String> includes, List<String> excludes) {
        String trimmed = trimLeadingSlashes(path);
        if (trimmed == null) {
            return false;
        }
        boolean included = includes == null || includes.isEmpty()
                || includes.stream().anyMatch(p -> ANT_PATH_MATCHER.match(p, trimmed));
        return included && (excludes == null || excludes.stream().noneMatch(p -> ANT_PATH_MATCHER.match(p, trimmed)));
    }
}
