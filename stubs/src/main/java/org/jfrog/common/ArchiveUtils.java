// Stand-in for the maker's archive library: archive output streams over commons-compress.
package org.jfrog.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jfrog.common.archive.ArchiveType;

public final class ArchiveUtils {
    private ArchiveUtils() {
    }

    @SuppressWarnings("rawtypes")
    public static ArchiveOutputStream createArchiveOutputStream(OutputStream out, ArchiveType type) throws IOException {
        return switch (type) {
            case ZIP -> new ZipArchiveOutputStream(out);
            case TAR -> tar(out);
            case TARGZ, TGZ -> tar(new GzipCompressorOutputStream(out));
            case TARBZ2 -> tar(new BZip2CompressorOutputStream(out));
        };
    }

    private static TarArchiveOutputStream tar(OutputStream out) {
        TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
        return tar;
    }
}
