/*
 * Parses conaninfo.txt text into ConanPackageMetadata. The text is first split into named sections
 * of trimmed, non-blank lines; then settings and options become key/value pairs, full_requires is
 * kept as lines and recipe_hash as one string. Options scoped to a dependency are dropped,
 * malformed lines raise a PackageException carrying HTTP 500, and the raw text is stored as
 * content.
 */
package com.jalrenor.ph.conan.indexer;

import com.jalrenor.ph.acl.exception.PackageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * A util class to parse conaninfo.txt content
 */

@UtilityClass
@Slf4j
public class ConanInfoParser {

    /**
     * Builds a map from each section name to its lines, closing the open section whenever a new
     * header appears. A repeated header replaces the earlier list, and empty text yields an empty
     * map.
     */
    private static Map<String, List<String>> getConanInfoSections(@NonNull String text) throws PackageException {
        String currentSection = null;
        List<String> sectionContents = new ArrayList<>();
        Map<String, List<String>> sections = new HashMap<>();
        try (Scanner scanner = new Scanner(text)) {
            while (scanner.hasNextLine()) {
                String currentLine = scanner.nextLine().trim();
                if (currentLine.isEmpty()) {
                    continue;
                }
                if (currentLine.startsWith("[") && currentLine.endsWith("]")) {
                    if (currentSection != null) {
                        sections.put(currentSection, sectionContents);
                    }
                    // Strips the brackets, so [settings] names the section settings and [] gives
                    // an empty name.
                    currentSection = currentLine.substring(1, currentLine.length() - 1);
                    sectionContents = new ArrayList<>();
                } else {
                    if (currentSection == null) {
                        // A data line before any header has no section to belong to, so the whole
                        // text is rejected.
                        throw new PackageException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Invalid conaninfo.txt", "Invalid conaninfo.txt");
                    }
                    sectionContents.add(currentLine);
                }
            }
        }
        // The last section has no following header to close it, so it is stored here.
        if (currentSection != null) {
            sections.put(currentSection, sectionContents);
        }
        return sections;
    }

    public static ConanPackageMetadata parseMetadata(@NonNull String text) throws PackageException {
        ConanPackageMetadata data = new ConanPackageMetadata();
        Map<String, List<String>> sections = getConanInfoSections(text);

        data.setContent(text);

        // Sections other than these four are ignored. Each key appears only once, so the map's
        // iteration order does not change the result.
        for (String section : sections.keySet()) {
            List<String> lines = sections.get(section);
            switch (section) {
                case "settings":
                    data.setSettings(parseKeyValues(lines));
                    break;
                case "options":
                    data.setOptions(parseOptions(lines));
                    break;
                case "full_requires":
                    data.setFullRequires(lines);
                    break;
                case "recipe_hash":
                    // Lines are joined with no separator, so a hash split over several lines comes
                    // back as one string.
                    data.setRecipeHash(String.join("", lines));
                    break;

            }
        }
        return data;
    }

    /**
     * Splits each line at its first =, so compiler.version=11 gives (compiler.version, 11) and
     * a=b=c gives (a, b=c). Entries with a blank value, such as os=, are dropped, and a line with
     * no = aborts parsing.
     */
    private static List<ConanPackageMetadata.Pair> parseKeyValues(List<String> lines) throws PackageException {
        List<ConanPackageMetadata.Pair> result = new ArrayList<>();
        for (String line : lines) {
            String[] tokens = line.split("=", 2);
            if (tokens.length == 2) {
                String propName = tokens[0].trim();
                String value = tokens[1].trim();
                if (StringUtils.isNoneBlank(value)) {
                    result.add(new ConanPackageMetadata.Pair(propName, value));
                }
            } else {
                String reason = "Invalid conaninfo.txt format: " + line;
                throw new PackageException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), reason, reason);
            }
        }
        return result;
    }

    private static List<ConanPackageMetadata.Pair> parseOptions(List<String> lines) throws PackageException {
        List<ConanPackageMetadata.Pair> result = new ArrayList<>();
        for (ConanPackageMetadata.Pair option : parseKeyValues(lines)) {
            // A colon marks an option of a dependency, such as zlib:shared=True, which is only
            // logged; shared=True has no colon and is kept.
            String[] subTokens = option.getKey().split(":", 2);
            if (subTokens.length == 1) {
                result.add(option);
            } else {
                log.debug("Options of dependencies like '{}' are not processed", option.getKey());
            }
        }
        return result;
    }
}
