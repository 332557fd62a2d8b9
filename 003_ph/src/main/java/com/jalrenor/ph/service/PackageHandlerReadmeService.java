/*
 * Finds readme text for an artifact path. A path with extension md is downloaded and read whole,
 * within a size cap. A path with an archive extension is scanned entry by entry for a file named
 * readme.md in any letter case. Nested archives are followed up to ten levels deep, and the
 * shallowest match is preferred. Download and read errors are logged and turn into a null result
 * instead of being thrown.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageForbiddenException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.util.PathUtils;
import com.jalrenor.ph.util.StreamUtils;
import com.jalrenor.ph.util.ZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.ExceptionLogUtils;

@Slf4j
public class PackageHandlerReadmeService {

    /**
     * Compared case-insensitively against only the last path element of each archive entry.
     */
    private static final String README = "readme.md";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which fits in int arithmetic. It is checked only for
     * plain md files, so a file of 104,857,601 bytes yields null.
     */
    private static final long README_FILE_SIZE_LIMIT = 100 * 1024 * 1024; //100MB
    /**
     * Caps archive nesting and also seeds readmeDepth, so within one archive a readme entry at
     * PathUtils depth 10 or more is never taken.
     */
    private static final int README_FILE_MAX_DEPTH = 10;

    private static final Set<String> ARCHIVE_EXTENSIONS = Set.of("tgz", "gz", "zip", "jar", "war", "nupkg", "crate", "apk", "whl", "egg", "tar");
    private static final Set<String> NON_ARCHIVE_EXTENSIONS = Set.of("md");

    private final PackageHandlerArtifactService downloadService;

    public PackageHandlerReadmeService(PackageHandlerArtifactService downloadService) {
        this.downloadService = downloadService;
    }

    /**
     * Returns null when the path has no extension or when the extension is in neither set.
     */
    public String getReadme(String repoKey, String path) {
        String ext = PathUtils.getExtension(path);
        String readmeContent = null;
        if (ext == null) {
            return null;
        }

        if (ARCHIVE_EXTENSIONS.contains(ext)) {
            readmeContent = extractReadmeFromArchive(repoKey, path, ext);
        } else if (NON_ARCHIVE_EXTENSIONS.contains(ext)) {
            readmeContent = extractReadmeFromStream(repoKey, path);
        }

        return readmeContent;
    }

    private String extractReadmeFromStream(String repoKey, String path) {
        String readmeContent = null;
        InputStream inputStream = null;
        try {
            PackageArtifact artifact = downloadService.getArtifact(repoKey, path);
            // The size comes from artifact metadata, so an oversized file is rejected before its
            // stream is opened.
            if (artifact.getLength() > README_FILE_SIZE_LIMIT) {
                log.warn("File is too large to read: {}. Size is {}. Returning null", path, artifact.getLength());
                return null;
            }
            inputStream = downloadService.getStream(repoKey, path);
            // The whole file is decoded with the platform default charset.
            readmeContent = IOUtils.toString(inputStream, Charset.defaultCharset());
        } catch (PackageForbiddenException e) {
            String message = String.format("Warning while reading README.md file for repo %s and path %s", repoKey, path);
            ExceptionLogUtils.debugOrWarn(log, message, e);
        } catch (PackageException | IOException e) {
            String message = String.format("Error while reading README.md file for repo %s and path %s", repoKey, path);
            ExceptionLogUtils.debugOrError(log, message, e);
        } finally {
            StreamUtils.close(inputStream);
        }
        return readmeContent;
    }

    private String extractReadmeFromArchive(String repoKey, String path, String ext) {
        try (ArchiveInputStream<?> archive =
                     ZipUtils.convertToArchiveInputStream(downloadService.getStream(repoKey, path), ext)) {
            // The top-level archive counts as depth 0.
            return processArchiveEntries(archive, 0);
        } catch (PackageForbiddenException e) {
            String message = String.format("Warning while reading README.md file: %s", e.getMessage());
            ExceptionLogUtils.debugOrWarn(log, message, e);
        } catch (IOException | PackageException e) {
            String message = String.format("Error while reading README.md file: %s", e.getMessage());
            ExceptionLogUtils.debugOrError(log, message, e);
        }
        return null;
    }

    private String processArchiveEntries(ArchiveInputStream<?> archive, int currentDepth) throws IOException {
        String readmeContent = null;
        // An entry replaces the current readme only when its PathUtils.getDepth is strictly lower,
        // so among equal depths the first one read wins.
        int readmeDepth = README_FILE_MAX_DEPTH;

        ArchiveEntry entry;
        while ((entry = archive.getNextEntry()) != null) {
            String entryPath = entry.getName();
            String entryName = PathUtils.getLastPathElement(entryPath);
            String extension = PathUtils.getExtension(entryName);

            // A nested archive is read in place from the current entry's bytes. Once it is
            // consumed, getNextEntry resumes with the next outer entry.
            if (null != extension && ARCHIVE_EXTENSIONS.contains(extension)) {
                // At currentDepth 10, nested archives are skipped without being opened.
                if (currentDepth < README_FILE_MAX_DEPTH) {
                    String nestedReadme = processNestedArchive(archive, entryName, currentDepth + 1);
                    // a nested archive never replaces a readme that was already found
                    if (readmeContent == null) {
                        // readmeDepth is not lowered here, so a later direct readme.md entry with
                        // depth under 10 still overrides a result taken from a nested archive.
                        readmeContent = nestedReadme;
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(entryName, README) && archive.canReadEntryData(entry)) {
                int currentEntryDepth = PathUtils.getDepth(entryPath);

                if (currentEntryDepth < readmeDepth) {
                    // Reads only the current entry's remaining bytes, decoded with the platform
                    // default charset.
                    readmeContent = IOUtils.toString(archive, Charset.defaultCharset());
                    readmeDepth = currentEntryDepth;
                }
            }
        }
        return readmeContent;
    }

    private String processNestedArchive(ArchiveInputStream<?> archive, String entryName, int currentDepth)
            throws IOException {
        // The nested stream wraps the outer one directly and gets no close call of its own.
        ArchiveInputStream<?> nestedArchive =
                ZipUtils.convertToArchiveInputStream(archive, PathUtils.getExtension(entryName));
        return processArchiveEntries(nestedArchive, currentDepth);
    }

}
