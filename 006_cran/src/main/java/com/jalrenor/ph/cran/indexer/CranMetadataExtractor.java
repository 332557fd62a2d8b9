/*
 * Reads a CRAN package archive from the repository and turns its DESCRIPTION file into a
 * CranMetadata. extract opens the stored artifact as an archive stream, and extractPackageMetadata
 * walks the entries looking for DESCRIPTION. readFromDescription then parses that entry's bytes
 * with the PACKAGES parser and takes the first parsed entry. A DESCRIPTION at the root or one
 * directory deep is used at once, while a deeper one is kept only as a fallback. Failures never
 * escape, so the caller always receives a CranMetadata, which is empty when nothing could be read.
 */
package com.jalrenor.ph.cran.indexer;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.cran.CranParsingException;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.indexer.model.CranPackagesMetadata;
import com.jalrenor.ph.cran.utils.CranPackagesParser;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.smarchive.SmarchiveInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranMetadataExtractor {

    private static final Logger log = LoggerFactory.getLogger(CranMetadataExtractor.class);

    private final PackageHandlerArtifactService downloadService;

    public CranMetadataExtractor(PackageHandlerArtifactService downloadService) {
        this.downloadService = downloadService;
    }

    /**
     * Any exception lands in the catch below, including the CranParsingException that
     * getArchiveInputStream throws while the resource is being opened. The result is therefore
     * never null, and callers detect failure by a null name on the returned object.
     */
    public CranMetadata extract(PackageArtifact artifact) {
        String path = artifact.getPath();
        String repoKey = artifact.getRepoKey();
        CranMetadata cranMetadata = new CranMetadata();
        log.debug("Reading contents of CRAN package '{}' with size '{}' and SHA-1 '{}'", path, artifact.getLength(), artifact.getSha1());

        try(InputStream rawStream = downloadService.getStream(repoKey, path);
            ArchiveInputStream stream = getArchiveInputStream(rawStream)) {
            CranMetadata extractedCranMetadata = extractPackageMetadata(path, stream);
            if(extractedCranMetadata != null) {
                cranMetadata = extractedCranMetadata;
            }

        } catch (Exception e) {
            log.error("Error while extracting metadata from package at {}/{}: {}", repoKey, path, e.getMessage());
            log.debug("Error while extracting metadata from package {}/{}: {}", repoKey, path, e.getMessage(), e);
        }
        return cranMetadata;
    }

    @Nullable
    private CranMetadata extractPackageMetadata(String path, ArchiveInputStream stream) throws IOException {
        CranMetadata cranMetadata = null;
        String metadataPath = null;
        ArchiveEntry entry;

        /*
          Iterating over the list of entries inside the package to find the DESCRIPTION file
         */
        while ((entry = stream.getNextEntry()) != null) {
            if (!stream.canReadEntryData(entry)) {
                log.warn("Encountered unreadable archive entry '{}' inside archive {}", entry.getName(), path);
                continue;
            }

            File entryFile = new File(entry.getName());
            if (!entry.isDirectory() && "DESCRIPTION".equals(entryFile.getName())) {
                // Example: 'DESCRIPTION' and 'pkg/DESCRIPTION' are returned immediately, while
                // 'pkg/inst/DESCRIPTION' is only remembered, because a top-level file may still
                // appear later in the archive.
                if (isOnRootDepth(entryFile)) {
                    log.debug("Found package DESCRIPTION file under {}", entryFile.getPath());
                    // readFromDescription reads from the archive stream itself, which is
                    // positioned at the current entry's data, so it must run before getNextEntry
                    // advances the stream.
                    return readFromDescription(stream);
                }
                // Only the first deep DESCRIPTION is kept and later deep ones are ignored, but the
                // loop keeps going in case a root-depth one follows.
                if(cranMetadata == null) {
                    metadataPath = entryFile.getPath();
                    cranMetadata = readFromDescription(stream);
                }
            }
        }
        if (cranMetadata == null) {
            log.error("Could not extract metadata from package {}", path);
        } else {
            log.debug("Found package DESCRIPTION file under {}", metadataPath);
        }
        return cranMetadata;
    }

    private boolean isOnRootDepth(File entryFile) {
        // True when the entry has no parent ('DESCRIPTION') or its parent has none
        // ('pkg/DESCRIPTION'). 'pkg/inst/DESCRIPTION' has grandparent 'pkg' and is rejected.
        return entryFile.getParent() == null || new File(entryFile.getParent()).getParent() == null;
    }

    private CranMetadata readFromDescription(InputStream is) {
        CranPackagesMetadata packagesMetadata = CranPackagesParser.parse(is);
        if (packagesMetadata != null && packagesMetadata.getEntries() != null) {
            return packagesMetadata.getEntries().values().iterator().next();
        }
        return null;
    }

    private static ArchiveInputStream getArchiveInputStream(InputStream inputStream) {
        try {
            return SmarchiveInputStream.realize(inputStream);
        } catch (Exception e) {
            throw new CranParsingException("Can not open CRAN PACKAGES archive stream", e);
        }
    }
}
