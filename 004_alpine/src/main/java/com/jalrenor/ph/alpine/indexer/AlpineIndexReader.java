/*
 * Parses an APKINDEX archive in two modes. Both first extract the APKINDEX entry from the tar.gz
 * stream and decode it as UTF-8, returning an empty set when the stream or entry is missing. The
 * full mode splits the text into blank-line-separated chunks and maps each single-letter key line
 * onto an AlpineIndexEntry, keeping only entries AlpineIndexUtils accepts as valid. The minimal
 * mode scans lines and records only artifact path and SHA-1 pairs. Both collect into hash sets, so
 * duplicates collapse according to the entry classes' equality.
 */
package com.jalrenor.ph.alpine.indexer;

import com.google.common.collect.Sets;
import com.jalrenor.ph.alpine.model.AlpineBaseIndexEntry;
import com.jalrenor.ph.alpine.model.AlpineIndexEntry;
import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.alpine.util.TarGzUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static com.jalrenor.ph.alpine.constant.AlpineConstants.APKINDEX;

/**
 * Utility class that can parse Alpine index.
 * Main functionality include:
 * Given an Alpine index file, create a set of objects that represent it.
 *
 */
@UtilityClass
@Slf4j
public final class AlpineIndexReader {

    @NonNull
    public static Set<AlpineIndexEntry> readApkIndexFileToFullRepresentation(InputStream inputStream) {
        Set<AlpineIndexEntry> entries = Sets.newHashSet();
        String indexFileString = getIndexFileFromArchive(inputStream);
        if (indexFileString == null) {
            return entries;
        }

        // Index entries are separated by an empty line
        String[] indexEntries = indexFileString.split("\\R\\R");

        // \R\R matches two consecutive line breaks, so '...z:a.apk' followed by an empty line and
        // 'C:...' splits into two chunks. Whitespace-only chunks are filtered out, and chunks that
        // fail validation map to null and are dropped.
        Arrays.stream(indexEntries)
                .filter(StringUtils::isNotBlank)
                .map(AlpineIndexReader::parseIndexChunkToFullRepresentation)
                .filter(Objects::nonNull)
                .forEach(entries::add);

        return entries;
    }

    /**
     * Builds one entry by applying every line of the chunk in order, and returns null for empty
     * input or when validation fails.
     */
    static AlpineIndexEntry parseIndexChunkToFullRepresentation(String indexChunk) {
        AlpineIndexEntry alpineIndexEntry = new AlpineIndexEntry();

        if (StringUtils.isEmpty(indexChunk)) {
            log.error("Unable to parse empty indexChunk");
            return null;
        }

        // Each line is dispatched on its own: single-valued keys go through setters, so a repeated
        // key leaves its last value, while D and p lines go through add methods.
        Scanner scanner = new Scanner(indexChunk);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            parseIndexEntryLine(alpineIndexEntry, line);
        }
        scanner.close();


        if (AlpineIndexUtils.isValidIndex(alpineIndexEntry)) {
            return alpineIndexEntry;
        }

        log.warn("Index file is invalid. Missing mandatory fields.");
        return null;
    }

    private static void parseIndexEntryLine(AlpineIndexEntry alpineIndexEntry, String line) {
        // Keys are compared case-sensitively, so 'C' (control checksum) and 'c' (commit hash) are
        // different fields, and unknown keys are only logged.
        String key = AlpineIndexUtils.getIndexLineKey(line);
        String value = AlpineIndexUtils.getIndexLineValue(line);
        switch (key) {
            case "C" -> alpineIndexEntry.setControlChecksum(value);
            case "P" -> alpineIndexEntry.setPackageName(value);
            case "V" -> alpineIndexEntry.setVersion(value);
            case "A" -> alpineIndexEntry.setArchitecture(value);
            case "S" -> alpineIndexEntry.setApkSize(value);
            case "I" -> alpineIndexEntry.setInstalledSize(value);
            case "T" -> alpineIndexEntry.setDescription(value);
            case "U" -> alpineIndexEntry.setUrl(value);
            case "L" -> alpineIndexEntry.setLicense(value);
            case "o" -> alpineIndexEntry.setOriginPackage(value);
            case "m" -> alpineIndexEntry.setMaintainer(value);
            case "t" -> alpineIndexEntry.setBuildDate(value);
            case "c" -> alpineIndexEntry.setCommitHash(value);
            case "k" -> alpineIndexEntry.setProviderPriority(value);
            case "D" -> alpineIndexEntry.addDependencies(value);
            case "p" -> alpineIndexEntry.addContent(value);
            case "i" -> alpineIndexEntry.setInstallIf(value);
            case "z" -> alpineIndexEntry.setArtifactPath(value);
            case "y" -> alpineIndexEntry.setApkSha1(value);
            default -> log.debug("Unknown line entry {}", key);
        }
    }

    /**
     * Convert an Alpine index file into a set of {@link AlpineBaseIndexEntry}
     *
     * @return Set<AlpineBaseIndexEntry>
     */
    @NonNull
    public static Set<AlpineBaseIndexEntry> readApkIndexFileToMinimalSet(InputStream inputStream) {
        String indexFileString = getIndexFileFromArchive(inputStream);
        if (indexFileString == null) {
            return new HashSet<>();
        }
        return parseApkIndexFile(indexFileString);
    }

    private static Set<AlpineBaseIndexEntry> parseApkIndexFile(String indexFileString) {
        Set<AlpineBaseIndexEntry> indexes = new HashSet<>();

        if (StringUtils.isEmpty(indexFileString)) {
            log.error("Unable to parse empty indexFile");
            return indexes;
        }

        // create index entries for each indexChunk in the indexFileString
        try (Scanner scanner = new Scanner(indexFileString)) {
            // Relies on 'z' coming before 'y' within an entry: a 'z' line starts a new entry, and
            // the next 'y' line completes it and adds it to the set. For example, 'z:main/a.apk'
            // then 'y:abc' gives one entry (main/a.apk, abc). A 'y' before any 'z' is ignored, and
            // a 'z' with no following 'y' is never added.
            AlpineBaseIndexEntry baseIndex = null;
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                String key = AlpineIndexUtils.getIndexLineKey(line);
                if (StringUtils.equals("z", key)) {
                    String value = AlpineIndexUtils.getIndexLineValue(line);
                    if (value != null) {
                        baseIndex = new AlpineBaseIndexEntry();
                        baseIndex.setArtifactPath(value);
                    }
                } else if (StringUtils.equals("y", key)) {
                    String value = AlpineIndexUtils.getIndexLineValue(line);
                    if (value != null && baseIndex != null) {
                        baseIndex.setApkSha1(value);
                        indexes.add(baseIndex);
                    }
                }
            }
        }
        return indexes;
    }

    @Nullable
    private static String getIndexFileFromArchive(InputStream inputStream) {
        // A null stream yields null, which both public readers turn into an empty set.
        if (inputStream == null) {
            return null;
        }
        // Only the bytes of the APKINDEX entry are read, and other archive entries are ignored.
        byte[] data = TarGzUtils.readTarGzEntryIntoBytes(inputStream, APKINDEX);
        if (data == null) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
