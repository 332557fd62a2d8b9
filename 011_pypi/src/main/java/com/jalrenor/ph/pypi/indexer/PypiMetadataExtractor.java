/*
 * Reads a PyPI package archive from a repository, finds its PKG-INFO or METADATA entry, parses it,
 * and writes selected fields back as attributes on the artifact along with an asynchronous index
 * request. extract optionally runs the work as system. getPypiMetadata opens a decompressed
 * archive stream, getMetadataInLevelOneDepth scans its entries once in stream order, and the
 * chosen bytes go to the shared PypiMetadataParser. Only entries at the archive root (depth 0) or
 * directly under one top-level folder (depth 1) are read; deeper copies are skipped. Failures are
 * logged and turned into a null result instead of being thrown.
 */
package com.jalrenor.ph.pypi.indexer;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.constant.PypiSystemProperties;
import com.jalrenor.ph.pypi.model.PypiMetadata;
import com.jalrenor.ph.pypi.model.PypiMetadataDepth;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.CollectionUtils;
import com.jalrenor.ph.util.PathUtils;
import com.jalrenor.ph.util.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.IOUtils;

@Slf4j
public class PypiMetadataExtractor {

    /**
     * When the metadata is set on the first entry after the root folder, we handle it.
     * This pattern matches PKG-INFO/METADATA placed directly under a single top-level folder.
     */
    private static final Pattern METADATA_DEPTH_ONE_PATTERN = Pattern.compile("^[^\\/]+\\/(PKG-INFO|METADATA)$");

    /**
     * One parser serves every call on this extractor; each read replaces the object it builds, so
     * results come only from its return value.
     */
    private final PypiMetadataParser pypiMetadataParser = new PypiMetadataParser();

    /**
     * When true, extract routes the work through securityService().callAsSystem and catches
     * anything that call throws.
     */
    private final boolean callAsSystem;
    private final PackageHandlerService packageHandlerService;

    /**
     * Defaults to running with the caller's own permissions.
     */
    public PypiMetadataExtractor(PackageHandlerService packageHandlerService) {
        this(false, packageHandlerService);
    }

    public PypiMetadataExtractor(boolean callAsSystem, PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.callAsSystem = callAsSystem;
    }

    /**
     * An extractor to extract the Pypi metadata and set the properties to the artifact.
     */

    @Nullable
    public PypiMetadata extract(PackageArtifact artifact) {
        String path = artifact.getPath();
        // Defaults to true when the property is unset; when true, a root-depth entry ends the scan
        // and a depth-one entry is kept only as a fallback.
        boolean preferMetadataOnRootDepth = packageHandlerService.systemPropsService().getBooleanValue(PypiSystemProperties.PREFER_METADATA_ON_ROOT_DEPTH_NAME.name(), true);
        log.debug("Extracting PyPI metadata from {}", path);
        PypiMetadata pypiMetadata = null;
        if (callAsSystem) {
            try {
                // getPypiMetadata already catches its own failures, so the catch below only sees
                // exceptions raised by callAsSystem itself; those are logged at error level and
                // leave the result null.
                pypiMetadata = packageHandlerService.securityService().callAsSystem(() -> getPypiMetadata(artifact, packageHandlerService, path, preferMetadataOnRootDepth));
            } catch (Exception e) {
                log.error("An unexpected exception occurred while trying to extract PyPI metadata at {}: {}", path, e.getMessage());
                log.debug("", e);
            }
        } else {
            pypiMetadata = getPypiMetadata(artifact, packageHandlerService, path, preferMetadataOnRootDepth);
        }
        // Logged even when no metadata was found and the result is null.
        log.debug("Extracted PyPI metadata from {}", path);
        return pypiMetadata;
    }

    
    @Nullable
    private PypiMetadata getPypiMetadata(PackageArtifact artifact, PackageHandlerService packageHandlerService, String path, boolean preferMetadataOnRootDepth) {
        // The archive stream is closed by try-with-resources on every path; an unknown archive
        // format throws from getArchiveInputStream and is caught below.
        try (ArchiveInputStream stream = getArchiveInputStream(artifact.getRepoKey(), path, packageHandlerService.downloadService())) {
            byte[] metadataInLevelOneDepth = getMetadataInLevelOneDepth(path, preferMetadataOnRootDepth, stream);
            if (metadataInLevelOneDepth != null) {
                // Attributes and indexing happen only here, once an entry was found; if parsing
                // fails, nothing is written to the artifact.
                return readMetadataFromByteArrayAndSetProperties(artifact, metadataInLevelOneDepth, packageHandlerService);
            }
        } catch (Exception e) {
            // Parser failures also land here, including the IllegalStateException for missing name
            // or version, so such packages return null with a warning.
            log.warn("Cannot extract metadata from {}/{} : {}. Metadata will not be updated", artifact.getRepoKey(), artifact.getPath(), e.getMessage());
            log.debug("Cannot extract metadata from {}/{} : {}", artifact.getRepoKey(), artifact.getPath(), e.getMessage(), e);
        }
        return null;
    }


    @Nullable
    private byte[] getMetadataInLevelOneDepth(String path, boolean preferMetadataOnRootDepth, ArchiveInputStream stream) throws IOException {
        ArchiveEntry entry;
        byte[] metadataInLevelOneDepth = null;
        // Example with preference on: "pkg/PKG-INFO" (depth 1) is stored, then "PKG-INFO" (depth
        // 0) replaces it and stops the scan. With preference off, "pkg/PKG-INFO" is returned at
        // once. With several depth-one entries and no root entry, the last one wins.
        while ((entry = stream.getNextEntry()) != null) {
            PypiMetadataDepth pypiMetadataByDepth = tryReadEntry(entry, stream, path);
            if (pypiMetadataByDepth == null) {
                continue;
            }
            // If the flag is disabled, the first metadata found wins; otherwise a root depth entry wins and ends the search
            if (!preferMetadataOnRootDepth || pypiMetadataByDepth.getDepth() == 0) {
                metadataInLevelOneDepth = pypiMetadataByDepth.getMetadata();
                break;
            } else if (pypiMetadataByDepth.getDepth() == 1) {
                metadataInLevelOneDepth = pypiMetadataByDepth.getMetadata();
            }
        }
        return metadataInLevelOneDepth;
    }

    /**
     * Entries are skipped unless their last path segment is PKG-INFO or METADATA and the archive
     * stream reports that it can read their data.
     */
    @Nullable
    private PypiMetadataDepth tryReadEntry(ArchiveEntry entry, ArchiveInputStream stream, String path) {
        String fileName = PathUtils.getFileName(entry.getName());
        // Verify we are going over the expected files
        return (isMetadataFile(fileName) && stream.canReadEntryData(entry)) ? extractMetadataFromEntry(entry, stream, path) : null;
    }

        /**
         * IOUtils.toByteArray drains the current entry, because the stream is positioned on it.
         * Read or parse errors return null, so the scan moves on to later entries instead of
         * failing the archive.
         */
        private PypiMetadataDepth extractMetadataFromEntry(ArchiveEntry entry, ArchiveInputStream stream, String path) {
    try {
        if (isOnRootDepth(entry)) {
            // PKG-INFO/METADATA is on the root depth
            return new PypiMetadataDepth(IOUtils.toByteArray(stream), 0);
        } else if (isDirectChild(entry.getName())) {
            //PKG-INFO/METADATA is on the first level after the root (for example, <rootDir>/PKG-INFO)
            return new PypiMetadataDepth(IOUtils.toByteArray(stream), 1);
        }
    } catch (IllegalStateException | IOException e) {
        log.debug("Failed to parse entry {} in {}, trying other entries", entry.getName(), path);
    }
    // For example, we ignore <rootDir>/<module>/src/<module>.egg-info/PKG-INFO
    return null;
}

    /**
     * The bytes are decoded as UTF-8. The same property map is first stored as artifact attributes
     * and then passed to the asynchronous indexer.
     */
    private PypiMetadata readMetadataFromByteArrayAndSetProperties(PackageArtifact artifact, byte[] pypiMetadata, PackageHandlerService packageHandlerService) throws IOException, PackageException {
        PypiMetadata metadata = pypiMetadataParser.read(new InputStreamReader(new ByteArrayInputStream(pypiMetadata), StandardCharsets.UTF_8));
        if (metadata != null) {
            log.debug("Setting properties on PyPI artifact {}", artifact.getPath());
            Multimap<String, String> pypiProperties = convertToProperties(metadata);
            packageHandlerService.repositoryService().setAttributes(artifact.getRepoKey(), artifact.getPath(), pypiProperties);
            packageHandlerService.metadataServiceIndexer().indexPackageAsync(artifact, pypiProperties);
        }
        return metadata;
    }

    /**
     * A HashMultimap keeps no key order and collapses repeated key/value pairs. The normalized
     * name is derived from the raw name by PypiUtils rather than read from the metadata.
     */
    @Nonnull
    public static Multimap<String, String> convertToProperties(PypiMetadata metadata) {
        Multimap<String, String> properties = HashMultimap.create();
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(properties, "pypi.name", metadata.getName());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(properties, "pypi.normalized.name", PypiUtils.normalizePackageName(metadata.getName()));
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(properties, "pypi.version", metadata.getVersion());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(properties, "pypi.summary", metadata.getSummary());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(properties, "pypi.requires.python", metadata.getRequiresPython());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(properties, "pypi.yanked", metadata.getYanked());
        return properties;
    }

    private boolean isMetadataFile(String fileName) {
        return "PKG-INFO".equals(fileName) || "METADATA".equals(fileName);
    }

    /**
     * "PKG-INFO" has no parent, so it is root depth, while "pkg/PKG-INFO" has parent "pkg";
     * directory entries never count.
     */
    private boolean isOnRootDepth(ArchiveEntry entry) {
        File entryFile = new File(entry.getName());
        return !entry.isDirectory() && entryFile.getParent() == null;
    }

    /**
     * "pkg-1.0/METADATA" matches; "METADATA" (no folder) and "a/b/METADATA" (two folders) do not,
     * because the first segment may not contain a slash.
     */
    private boolean isDirectChild(String entryPath) {
        Matcher pkgInfoMatcher = METADATA_DEPTH_ONE_PATTERN.matcher(entryPath);
        return pkgInfoMatcher.matches();
    }

    private ArchiveInputStream getArchiveInputStream(String repoKey, String path, PackageHandlerArtifactService downloadService) throws ArchiveException, IOException, PackageException {
        InputStream in = downloadService.getStream(repoKey, path);
        try {
            // The decompressor is chosen from the path's extension. The buffering is needed because
            // ArchiveStreamFactory detects the archive type by marking and resetting the stream, which
            // requires mark support.
            InputStream uncompressedStream = new BufferedInputStream(ZipUtils.getCompressorInputStream(in, PathUtils.getExtension(path)));
            return new ArchiveStreamFactory().createArchiveInputStream(uncompressedStream);
        } catch (Exception e) {
            IOUtils.closeQuietly(in);
            throw e;
        }
    }
}
