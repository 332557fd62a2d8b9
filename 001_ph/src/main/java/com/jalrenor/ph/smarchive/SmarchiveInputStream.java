package com.jalrenor.ph.smarchive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.experimental.UtilityClass;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Opens an archive whose format is found from its content rather than its name: a gzip, bzip2 or
 * xz compression is undone first, then the archive format (tar, zip, ...) is detected.
 */
@UtilityClass
public final class SmarchiveInputStream {

    public static ArchiveInputStream realize(InputStream in) throws IOException, ArchiveException {
        InputStream stream = new BufferedInputStream(in);
        try {
            String compression = CompressorStreamFactory.detect(stream);
            stream = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(compression, stream));
        } catch (CompressorException e) {
            // not compressed: the archive is read as is
        }
        return new ArchiveStreamFactory().createArchiveInputStream(stream);
    }
}
