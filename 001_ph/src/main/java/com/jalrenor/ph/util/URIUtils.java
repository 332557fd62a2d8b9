/*
 * Text-level URL helpers: percent-encoding of characters a URL may not contain, stripping of
 * scheme, port and a trailing context segment, and parsing of matrix parameters into a property
 * multimap. Each method works on the string alone, without building a URI object, so odd input is
 * handled character by character rather than rejected.
 */
package com.jalrenor.ph.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * URL text helpers. All methods accept null.
 */
@UtilityClass
public final class URIUtils {
    /**
     * Punctuation that stays literal; '%' is not here because it is kept only when it starts a
     * valid escape.
     */
    private static final String ALLOWED_CHARS = "-._~:/?#@!$&'()*+,;=";
    private static final String ARTIFACTORY_SEGMENT = "/artifactory";

    /**
     * Percent-encodes the characters that may not appear in a URL's path or query (space, non-ASCII,
     * braces, '|' ...), leaving valid characters and existing %XX escapes as they are.
     */
    public static String encodeQuery(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Non-ASCII letters fail the c < 128 test, so 'é' is encoded even though
            // isLetterOrDigit accepts it.
            if (c < 128 && (Character.isLetterOrDigit(c) || ALLOWED_CHARS.indexOf(c) >= 0 || isEscape(url, i))) {
                sb.append(c);
            } else {
                // A surrogate pair is encoded together so its UTF-8 bytes form one code point; a
                // space gives "%20" and 'é' gives "%C3%A9".
                int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
                // Moves past the characters just encoded; the loop's i++ then lands on the next
                // one.
                i = end - 1;
            }
        }
        return sb.toString();
    }

    private static boolean isEscape(String url, int i) {
        // Needs two hex digits after '%': in "a%2Fb" the '%' stays, while in "100%" it becomes
        // "%25".
        return url.charAt(i) == '%' && i + 2 < url.length()
                && Character.digit(url.charAt(i + 1), 16) >= 0 && Character.digit(url.charAt(i + 2), 16) >= 0;
    }

    /**
     * "https://h:8081/ctx" gives "h:8081/ctx".
     */
    public static String getUrlWithoutScheme(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.indexOf("://");
        // Without "://" the value is returned unchanged.
        return idx < 0 ? url : url.substring(idx + 3);
    }

    /**
     * "example.com:8081/ctx" gives "example.com/ctx".
     */
    public static String getUrlWithoutPort(String domain) {
        if (domain == null) {
            return null;
        }
        return domain.replaceFirst("^([^/:]*):\\d+", "$1");
    }

    /**
     * Removes the host's context segment and a trailing '/'.
     */
    public static String removeArtifactorySegment(String url) {
        if (url == null) {
            return null;
        }
        // Trailing slashes are trimmed first, so the segment is found even when the URL ends with
        // '/'; removeEnd is case-sensitive and removes the segment only at the very end.
        return Strings.CS.removeEnd(PathUtils.trimTrailingSlashes(url), ARTIFACTORY_SEGMENT);
    }

    /**
     * Parses the ";key=v1,v2;key2=v" matrix parameters of a request URI into properties; a key
     * without '=' gets "".
     */
    public static Multimap<String, String> getMatrixParamProperties(String requestUri) {
        Multimap<String, String> result = HashMultimap.create();
        if (StringUtils.isEmpty(requestUri)) {
            return result;
        }
        // The query is cut off first, and each path segment is split on ';' with its first part,
        // the segment name, skipped: "/a;x=1,2/b;y" gives x→1, x→2 and y→"".
        for (String segment : StringUtils.substringBefore(requestUri, "?").split("/")) {
            String[] params = segment.split(";");
            for (int i = 1; i < params.length; i++) {
                if (params[i].isEmpty()) {
                    continue;
                }
                int eq = params[i].indexOf('=');
                String key = decode(eq < 0 ? params[i] : params[i].substring(0, eq));
                if (eq < 0) {
                    result.put(key, "");
                    continue;
                }
                // The -1 limit keeps empty values: "k=a,," stores "a" and "", the repeated ""
                // collapsing in the HashMultimap.
                for (String value : params[i].substring(eq + 1).split(",", -1)) {
                    result.put(key, decode(value));
                }
            }
        }
        return result;
    }

    private static String decode(String value) {
        // URLDecoder applies form decoding, so '+' becomes a space besides %XX escapes, and a
        // malformed escape throws IllegalArgumentException.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
