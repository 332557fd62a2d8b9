/*
 * Reads a pub package archive from the artifact store and maps its top-level pubspec.yaml into a
 * PubMetadata object. extract opens the stored artifact through the download service and passes
 * the stream to extractPubMetadata. That method strips the gzip layer, walks the archive entries,
 * keeps the shallowest pubspec.yaml and parses it with the injected YAML mapper. Failures are
 * logged instead of thrown at the extract level, so a caller always gets a PubMetadata back, empty
 * when nothing could be read.
 */
package com.jalrenor.ph.pub.indexer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pub.model.PubMetadata;
import com.jalrenor.ph.pub.utils.PubUtils;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.util.PathUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PubMetadataExtractor {

    private static final String PUBSPEC_FILE = "pubspec.yaml";

    private final ObjectMapper yamlObjectMapper;
    private final PackageHandlerArtifactService downloadService;

    public PubMetadataExtractor(PackageHandlerArtifactService downloadService, ObjectMapper yamlObjectMapper) {
        this.downloadService = downloadService;
        this.yamlObjectMapper = yamlObjectMapper;
    }

    /**
     * Starts from an empty PubMetadata so any exception (open, archive detection, YAML parsing)
     * still returns a value, while try-with-resources closes the download stream either way.
     */
    public PubMetadata extract(PackageArtifact artifact) {
        String path = artifact.getPath();
        String repoKey = artifact.getRepoKey();
        PubMetadata pubMetadata = new PubMetadata();
        log.debug("Reading contents of Pub package '{}' with size '{}' and SHA-1 '{}'", path, artifact.getLength(), artifact.getSha1());
        try (InputStream stream = downloadService.getStream(repoKey, path)) {
            pubMetadata = extractPubMetadata(stream, path);
        } catch (Exception e) {
            log.error("Error while extracting metadata from package at {}/{}: {}", repoKey, path, e.getMessage());
            log.debug("Error while extracting metadata from package {}/{}: {}", repoKey, path, e.getMessage(), e);
        }
        return pubMetadata;
    }

    @Nullable
    public PubMetadata extractPubMetadata(InputStream stream, String path) throws ArchiveException, IOException {

        PubMetadata pubMetadata = null;
        ArchiveInputStream archiveInputStream = getArchiveInputStream(stream);
        String mainPubSpecEntryContent = getMainPubSpecContent(archiveInputStream);

        // Blank content means no readable pubspec.yaml was found or it was empty, so the mapper is
        // not called.
        if (StringUtils.isNotBlank(mainPubSpecEntryContent)) {
            pubMetadata = readFromPubSpecYaml(mainPubSpecEntryContent);
        }
        // Covers both a missing pubspec and a mapper result of null, so callers get an empty
        // object, not null.
        if (pubMetadata == null) {
            log.error("Could not extract metadata from crate {}", path);
            pubMetadata = new PubMetadata();
        }
        return pubMetadata;
    }

    private ArchiveInputStream getArchiveInputStream(InputStream stream) throws ArchiveException, IOException {
        // The buffer matters: ArchiveStreamFactory detects the archive format by marking and
        // resetting the stream, which needs mark support the gzip stream lacks.
        InputStream uncompressedStream = new BufferedInputStream(new GzipCompressorInputStream(stream));
        return new ArchiveStreamFactory().createArchiveInputStream(uncompressedStream);
    }

    /**
     * Field names map from snake_case YAML keys, and unknown keys are ignored, per the annotations
     * on PubMetadata.
     */
    private PubMetadata readFromPubSpecYaml(String entry) throws IOException {
        return yamlObjectMapper.readValue(entry, PubMetadata.class);
    }

    @Nullable
    private String getMainPubSpecContent(@NotNull ArchiveInputStream stream) {
        String mainPubSpecContent = null;
        // Seeding with the largest int makes the first matching entry always win the first
        // comparison.
        int shortestPathDepth = Integer.MAX_VALUE; // max value as initialization
        try {
            ArchiveEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                String entryFileName = PathUtils.getFileName(entry.getName());
                // Matching on the bare file name accepts pubspec.yaml at any directory level;
                // entries whose data the stream reports it cannot read are skipped.
                if (stream.canReadEntryData(entry) && !entry.isDirectory() && PUBSPEC_FILE.equals(entryFileName)) {
                    log.trace("Found pubSpec.yaml file in: {}", entry.getName());
                    int pathDepth = PubUtils.getDepth(entry.getName());
                    // Strict less-than keeps the earlier entry when two matches have equal depth,
                    // so archive order breaks ties.
                    if (pathDepth < shortestPathDepth) {
                        // Reads only the current entry's bytes, decoded with the platform default
                        // charset; deeper matches found later are never read.
                        mainPubSpecContent = IOUtils.toString(stream, Charset.defaultCharset());
                        shortestPathDepth = pathDepth;
                    }
                }
            }
        } catch (Exception e) {
            // An error mid-walk stops the loop, and the best content found so far, possibly null,
            // is still returned.
            log.error("Could not get pubspec.yaml entry content because of the following: {}", e.getMessage());
            log.debug("Could not get pubspec.yaml entry content because of the following: ", e);
        }
        return mainPubSpecContent;
    }
}
