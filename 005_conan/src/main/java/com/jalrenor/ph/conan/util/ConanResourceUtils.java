package com.jalrenor.ph.conan.util;

import com.jalrenor.ph.conan.indexer.properties.ConanPackageMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.JsonUtils;

@UtilityClass
@Slf4j
public class ConanResourceUtils {

    private static final String NO_USER_CHANNEL = "@_/_";

    public static Response jsonResponse(Object value) {
        return Response.ok(JsonUtils.getInstance().valueToString(value, false), MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Storage folder of a recipe reference "name/version@user/channel": user/name/version/channel.
     */
    public static String getRecipePathByReference(String reference) {
        String[] tokens = reference.split("[/@]");
        return String.join("/", tokens[2], tokens[0], tokens[1], tokens[3]);
    }

    /**
     * The reference as clients show it: "name/version" when user and channel are empty ("_").
     */
    public static String toClientReference(String reference) {
        return StringUtils.removeEnd(reference, NO_USER_CHANNEL);
    }

    /**
     * Whether a search query (a glob with * and ?, case-insensitive) matches the reference or any leading part of it
     * that ends at a '/' or '@', as "zlib" matches "zlib/1.2.13@_/_". A blank query matches everything.
     */
    public static boolean matchesSearchQuery(String reference, String query) {
        if (StringUtils.isBlank(query)) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : query.trim().toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        List<String> candidates = new ArrayList<>();
        for (int i = 0; i < reference.length(); i++) {
            if (reference.charAt(i) == '/' || reference.charAt(i) == '@') {
                candidates.add(reference.substring(0, i));
                candidates.add(reference.substring(0, i + 1));
            }
        }
        candidates.add(reference);
        candidates.add(toClientReference(reference));
        return candidates.stream().anyMatch(candidate -> pattern.matcher(candidate).matches());
    }

    /**
     * Whether a binary's settings and options hold every "key=value" term (key optionally prefixed "settings." or
     * "options.") of a package query joined by AND.
     * A blank query matches every binary.
     */
    public static boolean matchesPackageQuery(ConanPackageMetadata metadata, String query) {
        if (StringUtils.isBlank(query)) {
            return true;
        }
        for (String term : query.trim().split("\\s+AND\\s+")) {
            String key = StringUtils.removeStart(StringUtils.removeStart(StringUtils.substringBefore(term, "=").trim(), "settings."), "options.");
            String value = StringUtils.substringAfter(term, "=").trim();
            boolean found = Stream.of(metadata.getSettings(), metadata.getOptions())
                    .flatMap(pairs -> Optional.ofNullable(pairs).orElse(List.of()).stream())
                    .anyMatch(pair -> pair.getKey().equals(key) && pair.getValue().equals(value));
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
