/*
 * Turns PKG-INFO or METADATA header text, or a name/value map, into a PypiMetadata. Both read and
 * fromMap pass each name/value pair through setField and then require a non-blank name and
 * version, throwing IllegalStateException otherwise. The object under construction lives in a
 * field that each call replaces. metadata_version, name and version keep their first value, while
 * list fields either accumulate or are replaced, depending on the field.
 */
package com.jalrenor.ph.pypi.indexer;

import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.jalrenor.ph.pypi.model.PypiMetadata;
import com.jalrenor.ph.util.InternalStringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

/**
 * A parser for the Pypi metadata.
 */
@Slf4j
public class PypiMetadataParser {

    /**
     * Substituted only when a value is null, which read never produces because it always passes
     * trimmed strings.
     */
    private static final String UNKNOWN_VALUE = "UNKNOWN";

    private PypiMetadata metadata;

    public PypiMetadata read(InputStreamReader reader) throws IOException {
        metadata = new PypiMetadata();
        String content = CharStreams.toString(reader);
        // Example: "Description: a\n  b\nName: x" becomes "Description: a\n  b" and "Name: x",
        // keeping indented continuation lines with their field; a trailing carriage return is
        // later removed by trim.
        String[] lines = content.split("\\n(?![ \t])"); // Split the whole content in lines, but do not count new line followed by space or tab (used by some metadata fields such as the description)
        for (String line : lines) {
            // The limit of 2 keeps later colons in the value: "Summary: a: b" gives "Summary" and
            // " a: b". Lines without any colon, such as blank lines, are skipped.
            String[] split = line.split(":", 2); // Split the line to the field name and the field value by first occurrence of ":"
            if (split.length != 2) {
                log.trace("Unexpected line: \"{}\"", line);
                continue;
            }
            setField(split[0], split[1].trim());
        }
        verifyMetadata();
        return metadata;
    }

    /**
     * Unlike read, map values are passed on untrimmed, and a null value becomes UNKNOWN_VALUE.
     */
    public PypiMetadata fromMap(Map<String, String> map) {
        metadata = new PypiMetadata();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            setField(entry.getKey(), entry.getValue());
        }
        verifyMetadata();
        return metadata;
    }

    private void verifyMetadata() {
        if (StringUtils.isBlank(metadata.getName()) || StringUtils.isBlank(metadata.getVersion())) {
            throw new IllegalStateException("Metadata is not complete, missing name or version");
        }
    }

    private void setField(String fieldName, String value) {
        // Remove non-printable characters from the value
        value = InternalStringUtils.removeNonPrintableCharacters(value);
        switch (PypiMetadata.fieldToMultipartStyle(fieldName)) {
            case "metadata_version" -> {
                // The first occurrence wins for metadata_version, name and version; later
                // duplicates are ignored. Most single-value fields below keep the last value
                // instead.
                if (metadata.getMetadataVersion() == null) {
                    metadata.setMetadataVersion(getValueOrUnknown(value));
                } else {
                    log.debug("Field 'metadata_version' already set, ignoring");
                }
            }
            case "name" -> {
                if (metadata.getName() == null) {
                    metadata.setName(getValueOrUnknown(value));
                } else {
                    log.debug("Field 'name' already set, ignoring");
                }
            }
            case "version" -> {
                if (metadata.getVersion() == null) {
                    metadata.setVersion(getValueOrUnknown(value));
                } else {
                    log.debug("Field 'version' already set, ignoring");
                }
            }
            case "platform" -> {
                // "linux, win32" becomes ["linux", "win32"]. A mutable copy is stored so that
                // later Platform lines can be appended with addAll.
                List<String> values = Arrays.stream(value.split(",")).map(String::trim).toList();
                if (metadata.getPlatform() == null) {
                    metadata.setPlatform(Lists.newArrayList(values));
                } else {
                    metadata.getPlatform().addAll(values);
                }
            }
            case "supported_platform" -> metadata.setSupportedPlatform(getValueOrUnknown(value));
            case "summary" -> metadata.setSummary(getValueOrUnknown(value));
            case "description" -> metadata.setDescription(getValueOrUnknown(value));
            case "keywords" -> {
                // Keywords could be separated by commas or spaces
                if (value.contains(",")) {
                    metadata.setKeywords(Lists.newArrayList(value.split(",")));
                } else {
                    metadata.setKeywords(Lists.newArrayList(value.split("\\s+")));
                }
            }
            case "home_page" -> metadata.setHomepage(getValueOrUnknown(value));
            case "download_url" -> metadata.setDownloadUrl(getValueOrUnknown(value));
            case "author" -> metadata.setAuthor(getValueOrUnknown(value));
            case "author_email" -> metadata.setAuthorEmail(getValueOrUnknown(value));
            case "requires_python" -> metadata.setRequiresPython(getValueOrUnknown(value));
            case "license" -> metadata.setLicense(getValueOrUnknown(value));
            case "classifier" -> {
                if (metadata.getClassifiers() == null) {
                    // The first Classifier value is split at newlines, dropping whitespace before
                    // each one; later Classifier lines are appended whole to the same mutable
                    // list.
                    metadata.setClassifiers(Lists.newArrayList(value.split("\\s*\n")));
                } else {
                    metadata.getClassifiers().add(value);
                }
            }
            // Each value is split at a newline plus any following indentation. A repeated field
            // replaces the earlier list, and the result is a fixed-size list.
            case "requires" -> metadata.setRequires(Arrays.asList(value.split("\n\\s*")));
            case "provides" -> metadata.setProvides(Arrays.asList(value.split("\n\\s*")));
            case "obsoletes" -> metadata.setObsoletes(Arrays.asList(value.split("\n\\s*")));
            default ->
                    log.trace("Unknown field name: {}", PypiMetadata.fieldToMultipartStyle(fieldName));
        }
    }

    private static String getValueOrUnknown(String value) {
        return value != null ? value : UNKNOWN_VALUE;
    }
}
