/*
 * Writes a single file as a gzip-compressed tar, reads one named entry back out of a tar.gz
 * stream, and joins two tar.gz files byte for byte. Writing can leave out the tar end-of-archive
 * blocks, so an archive joined with concatTwoTarGz reads as one tar instead of ending after the
 * first part. readTarGzEntryIntoBytes decompresses concatenated gzip members as a single stream,
 * which lets it read such joined files.
 */
package com.jalrenor.ph.alpine.util;

import com.jalrenor.ph.alpine.util.tar.MergeableTarArchiveOutputStream;
import com.jalrenor.ph.alpine.util.tar.ModifiedTarArchiveEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Utils to compress (tar.gz) and read tar.gz
 */
@UtilityClass
@Slf4j
public class TarGzUtils {

    /**
     * tar and gzip an input file
     *
     * @param outputTarGz output tar.gz file location
     * @param entryContent tar entry content
     * @param entryName tar entry name
     * @throws IOException throw if fail to tar and gzip
     */
    public static void compressOneFileIntoTarGz(File outputTarGz, File entryContent, String entryName) throws IOException {
        // The default writes the end-of-archive blocks, producing a complete, standalone archive.
        compressOneFileIntoTarGz(outputTarGz, entryContent, entryName,  false);
    }

    /**
     * tar and gzip an input file
     *
     * @param outputTarGz output tar.gz file location
     * @param entryContent tar entry content
     * @param entryName tar entry name
     * @param skipEndOfTarBlocks whether to skip writing the two empty end-of-archive blocks of the tar before compressing
     * @throws IOException throw if fail to tar and gzip
     */
    public static void compressOneFileIntoTarGz(File outputTarGz, File entryContent, String entryName, boolean skipEndOfTarBlocks) throws IOException {
        // Resources close in reverse order: the tar stream finishes its archive first, then gzip
        // writes its trailer, then the buffer flushes to the file. Any existing file at
        // outputTarGz is overwritten.
        try (
                FileOutputStream fileOutputStream = new FileOutputStream(outputTarGz);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                GzipCompressorOutputStream gzipOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
                MergeableTarArchiveOutputStream tarArchiveOutputStream = new MergeableTarArchiveOutputStream(gzipOutputStream, skipEndOfTarBlocks))
        {
            // POSIX big-number mode and GNU long-file mode let entries exceed the classic tar
            // header limits on size and on names longer than 100 characters, instead of failing.
            tarArchiveOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

            // Add tar entry
            ModifiedTarArchiveEntry tarEntry = new ModifiedTarArchiveEntry(entryContent, entryName);
            // The size must be in the header before putArchiveEntry writes it. closeArchiveEntry
            // fails if the number of bytes written does not match this size.
            tarEntry.setSize(entryContent.length());
            tarArchiveOutputStream.putArchiveEntry(tarEntry);

            // Write the binary data to the TarArchiveOutputStream
            try (FileInputStream entryInputStream = new FileInputStream(entryContent)) {
                // The whole input file is read into memory at once before it is written.
                tarArchiveOutputStream.write(IOUtils.toByteArray(entryInputStream));
            }
            tarArchiveOutputStream.closeArchiveEntry();
        } catch (IOException e) {
            log.error("Failed to compress {} in to a tar.gz. {}",entryName, e.getMessage());
            log.debug("", e);
            // The exception is logged and then rethrown, so callers still see the failure, and the
            // output file may be left partly written.
            throw e;
        }
    }

    @Nullable
    public static byte[] readTarGzEntryIntoBytes(@NonNull InputStream tarGzStream, @NonNull String entryName) {
        // Passing true decompresses concatenated gzip members, so output from concatTwoTarGz reads
        // as one tar stream. Closing the archive stream also closes the caller's stream.
        try (TarArchiveInputStream archiveStream = new TarArchiveInputStream(new GzipCompressorInputStream(tarGzStream, true))) {
            ArchiveEntry archiveEntry;
            while ((archiveEntry = archiveStream.getNextTarEntry()) != null) {
                // Returns the bytes of the first matching entry. A matching entry whose data the
                // library cannot read is skipped, and the search moves on to later entries.
                if (entryName.equals(archiveEntry.getName()) && archiveStream.canReadEntryData(archiveEntry)) {
                    return archiveStream.readAllBytes();
                }
            }
        } catch (Exception e) {
            log.error("Unable read tar.gz entry {}. {}", entryName, e.getMessage());
            log.debug("", e);
        }
        // Null means no matching readable entry was found or an error occurred while reading.
        return null;
    }

    /**
     * Concat two tar.gz files into one tar.gz by sequential copying the binary streams
     *
     * @param outFile target tar.gz
     * @param in1 src tar.gz
     * @param in2 src tar.gz
     * @throws IOException if reading or writing fails
     */
    public static void concatTwoTarGz(@NonNull File outFile, @NonNull File in1, @NonNull File in2) throws IOException {
        // Any existing outFile is overwritten, and the output is in1 followed by in2, giving two
        // gzip members one after the other.
        try (OutputStream out = new FileOutputStream(outFile)) {
            final byte[] buf = new byte[8192];
            for (File file: Arrays.asList(in1, in2)) {
                try (InputStream in = new FileInputStream(file.getPath())) {
                    int bytesRead;
                    // read returns -1 only at end of stream, so a read that returns zero bytes
                    // keeps the loop going without writing anything.
                    while ((bytesRead = in.read(buf)) >= 0) {
                        out.write(buf, 0, bytesRead);
                    }
                }
            }
        }
    }
}
