package com.jalrenor.ph.util;

import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.jfrog.common.archive.ArchiveType;

/**
 * Utility methods for ZIP and TGZ archives
 */
@Slf4j
public class ZipUtils {

    /**
     * This method converts a provided file input stream of a specific archive
     * type to ArchiveInputStream for further processing.
     * For JAR and WAR, an {@link ExtendedJarInputStream} is returned.
     * Unknown extensions are treated as ZIP.
     *
     * @param extension file extension
     * @return an instance of ArchiveInputStream
     * @throws IOException if the stream could not be opened for the archive format; the input stream is closed
     */
    public static ArchiveInputStream convertToArchiveInputStream(InputStream is, String extension) throws IOException {
        // The order of the checks matters because they test by suffix. "jar" and "war" must be
        // tested before the zip family, and "tar.gz" before plain "tar"-style checks.
        try {
            if (isJarOrWar(extension)) {
                return new ExtendedJarInputStream(is);
            } else if (isZipFamilyArchive(extension)) {
                return new ZipArchiveInputStream(is, StandardCharsets.UTF_8.name(), true, true);
            } else if (isTarArchive(extension)) {
                return new TarArchiveInputStream(is);
            } else if (isTgzFamilyArchive(extension) || isGzCompress(extension)) {
                return new TarArchiveInputStream(new GzipCompressorInputStream(is));
            } else if (isTarBzip2Archive(extension)) {
                return new TarArchiveInputStream(new BZip2CompressorInputStream(is));
            } else if (isApk(extension)) {
                return new TarArchiveInputStream(new GZIPInputStream(is));
            } else {
                return new ZipArchiveInputStream(is, StandardCharsets.UTF_8.name(), true, true);
            }
        } catch (Exception e) {
            // On any failure the caller's stream is closed before the exception is rethrown, so
            // the caller must not reuse it.
            if (is != null) {
                Closeables.closeQuietly(is);
            }
            throw new IOException("Could not process the archive format", e);
        }
    }

    /**
     * Anything other than gz, tgz or bz2, ignoring case, is returned as the same stream with no
     * decompression.
     */
    public static InputStream getCompressorInputStream(final InputStream in, String extension) throws IOException{
        InputStream stream;
        switch (extension.toLowerCase()) {
            case "gz", "tgz":
                stream = new GzipCompressorInputStream(in);
                break;
            case "bz2":
                stream = new BZip2CompressorInputStream(in);
                break;
            default:
                stream = in;
        }
        return stream;
    }

    private static boolean isApk(String extension) {
        // The match is case-sensitive, unlike the nupkg and conda checks in isZipFamilyArchive.
        return extension.endsWith("apk");
    }

    private static boolean isTarArchive(String extension) {
        return extension.endsWith(ArchiveType.TAR.value());
    }

    public static boolean isTgzFamilyArchive(String extension) {
        return extension.endsWith(ArchiveType.TARGZ.value()) ||
               extension.endsWith(ArchiveType.TGZ.value()) ||
               extension.endsWith("crate");
    }

    private static boolean isJarOrWar(String extension) {
        return extension.endsWith("jar") || extension.endsWith("war");
    }

    private static boolean isZipFamilyArchive(String extension) {
        return extension.endsWith(ArchiveType.ZIP.value()) || extension.toLowerCase().endsWith("nupkg") || extension.toLowerCase().endsWith("conda") ;
    }

    private static boolean isTarBzip2Archive(String extension) {
        return extension.endsWith(ArchiveType.TARBZ2.value());
    }

    private static boolean isGzCompress(String extension) {
        // This needs an exact "gz". Longer names ending in gz are handled by the tgz-family check
        // before it.
        return extension.equals("gz");
    }

    /**
     * Copy the metadata of one zip entry to another
     *
     * @param source the entry to copy from
     * @param dest the entry to copy to
     */
    public static void copyZipEntryMetadata(ZipArchiveEntry source, ZipArchiveEntry dest) {
        dest.setMethod(source.getMethod());
        dest.setInternalAttributes(source.getInternalAttributes());
        dest.setVersionMadeBy(source.getVersionMadeBy());
        byte[] extra = source.getExtra();
        if (extra != null) {
            dest.setExtra(extra);
        }

        dest.setTime(source.getTime());

        // A mode of 0 means the source carries no Unix mode, so the high 16 bits of the external
        // attributes are tried instead. For example, attributes 0x81A40000 give mode 0x81A4.
        int unixMode = source.getUnixMode();
        if (unixMode != 0) {
            dest.setUnixMode(unixMode);
        } else {
            // Fallback if mode is 0 - extract from high 16 bits of external attributes
            // and set unixMode explicitly (not just external attributes)
            long externalAttributes = source.getExternalAttributes();
            int modeFromHighWord = (int)((externalAttributes >>> 16) & 0xFFFF);
            if (modeFromHighWord != 0) {
                dest.setUnixMode(modeFromHighWord);
            } else {
                // When no mode can be found, the raw attributes are copied unchanged.
                dest.setExternalAttributes(externalAttributes);
            }
        }

        // For entries with the STORED method, the CRC and size are copied from the source
        if (source.getMethod() == ZipArchiveEntry.STORED) {
            dest.setCrc(source.getCrc());
            dest.setSize(source.getSize());
            dest.setCompressedSize(source.getSize());
        }
    }

    /**
     * Convert a tgz file to zip file, preserving Unix mode/permissions
     *
     * @param tarIn the archive input stream of given TGZ file
     * @param zipOutputStream the zip file output stream
     * @param repoKey the repository key of the TGZ
     * @param path the path to the TGZ
     * @throws IOException if reading the archive or writing the zip fails
     */
    public static void convertTgzToZip(ArchiveInputStream<ArchiveEntry> tarIn, OutputStream zipOutputStream, String repoKey, String path) throws IOException {
        // Closing zipOut also closes the caller's output stream. The tar input stream is not
        // closed here.
        try (ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(zipOutputStream)) {
            for (ArchiveEntry entry; (entry = tarIn.getNextEntry()) != null; ) {
                // Entries whose data cannot be read are skipped with a warning, so the resulting
                // zip can contain fewer entries than the source archive.
                if (!tarIn.canReadEntryData(entry)) {
                    log.warn("Encountered unreadable archive entry '{}' inside archive {}:{}",
                            entry.getName(), repoKey, path);
                    continue;
                }
                ZipArchiveEntry zipEntry = new ZipArchiveEntry(entry.getName());

                // Preserve Unix mode/permissions from TAR entry
                if (entry instanceof TarArchiveEntry tarEntry) {
                    int mode = tarEntry.getMode();
                    // A mode of 0 is not copied, so the zip entry keeps its default attributes.
                    if (mode != 0) {
                        zipEntry.setUnixMode(mode);
                    }
                }

                zipOut.putArchiveEntry(zipEntry);
                // This copies only the current entry, because the archive stream stops at the end
                // of that entry's data.
                IOUtils.copy(tarIn, zipOut);
                zipOut.closeArchiveEntry();
            }

            zipOut.finish();
        }
    }

    private ZipUtils() {}
}
