// Stand-in for the maker's Ant-style path matcher ('/' separated, '?', '*' within a segment, '**' across segments).
package org.jfrog.common;

import java.util.Arrays;

public final class PathMatcher {
    private PathMatcher() {
    }

    public static boolean matches(String pattern, String path) {
        return matchSegments(split(pattern), 0, split(path), 0);
    }

    private static String[] split(String s) {
        return Arrays.stream(s.split("/")).filter(part -> !part.isEmpty()).toArray(String[]::new);
    }

    private static boolean matchSegments(String[] pattern, int p, String[] path, int s) {
        if (p == pattern.length) {
            return s == path.length;
        }
        if (pattern[p].equals("**")) {
            for (int i = s; i <= path.length; i++) {
                if (matchSegments(pattern, p + 1, path, i)) {
                    return true;
                }
            }
            return false;
        }
        return s < path.length && matchSegment(pattern[p], 0, path[s], 0)
                && matchSegments(pattern, p + 1, path, s + 1);
    }

    private static boolean matchSegment(String pattern, int p, String text, int t) {
        if (p == pattern.length()) {
            return t == text.length();
        }
        char c = pattern.charAt(p);
        if (c == '*') {
            for (int i = t; i <= text.length(); i++) {
                if (matchSegment(pattern, p + 1, text, i)) {
                    return true;
                }
            }
            return false;
        }
        return t < text.length() && (c == '?' || c == text.charAt(t)) && matchSegment(pattern, p + 1, text, t + 1);
    }
}
