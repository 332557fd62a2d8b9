/*
 * Extracts the control section of an APK package, which is stored as one of several gzip streams
 * laid end to end. getControlTarGzFromApk buffers the input and uses getTarGzSignatureIndex to
 * find where each gzip stream starts. It passes each bounded segment to isControlPart, which
 * decompresses it and looks for a .PKGINFO entry. The first matching segment is returned, and when
 * nothing matches or an error occurs the result is an empty array, never null.
 */
package com.jalrenor.ph.alpine.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * APK utils
 */
@UtilityClass
@Slf4j
public class ApkUtils {
    private static final String ERR_FIND_TAR_GZ = "Unable find the control.tar.gz in the given apk file";

    /**
     * The gzip magic bytes followed by the deflate method byte, which mark where a gzip stream
     * begins.
     */
    private static final byte[] MAGIC_HEADERS = {(byte) 0x1f, (byte) 0x8b, (byte) 0x08};

    /**
     * Get control.tar.gz part of APK package. The control.tar.gz part should contain .PKGINFO file
     *
     * @param is the APK package from which we want to get the control.tar.gz part
     * @return the APK package control.tar.gz part
     */
    public static byte[] getControlTarGzFromApk(InputStream is) {
        // dataIndex and ctlBegin survive across reads, so the search picks up where it stopped
        // once more bytes arrive. data is a fresh copy of everything read so far.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int dataIndex = 0;
            // Starting at 0 means the first segment is taken to begin at the very start of the
            // stream.
            int ctlBegin = 0;
            int totalRead = 0;
            int bufRead;
            byte[] buf = new byte[4096];
            while ((bufRead = is.read(buf)) > 0) {
                totalRead += bufRead;
                baos.write(buf, 0, bufRead);
                byte[] data = baos.toByteArray();
                while (dataIndex < totalRead) {
                    // Searching from ctlBegin + 1 skips the signature that opens the current
                    // segment. A segment is tested only once the next signature closes it, so with
                    // signatures at 0, 300 and 900 the segments tested are [0,300) and then
                    // [300,900).
                    dataIndex = getTarGzSignatureIndex(data, ctlBegin + 1);
                    if (dataIndex == -1) {
                        // No later signature is found yet, so more input is read. dataIndex is now
                        // -1, which lets the inner loop run again after the next read.
                        break;
                    }
                    if (isControlPart(data, ctlBegin, dataIndex)) {
                        return new ByteArrayInputStream(data, ctlBegin, dataIndex - ctlBegin).readAllBytes();
                    }
                    ctlBegin = dataIndex;
                }
            }
        } catch (Exception e) {
            log.error("Caught and exception when trying find the control.tar.gz in the given apk file: {}", e.getMessage());
            log.debug("", e);
            return new byte[0];
        }
        log.debug(ERR_FIND_TAR_GZ);
        return new byte[0];
    }

    /**
     * Get the starting index within data where there is a tar.gz signature, which is 0x1f8b08
     * If none, returns -1
     *
     * @param data       the data we want to check
     * @param startIndex the value to start the comparison
     * @return the starting index within data where there is a tar.gz signature, which is 0x1f8b08, or -1
     */
    private static int getTarGzSignatureIndex(byte[] data, int startIndex) {
        // The bound stops three bytes short of the end, so a signature that starts in the final
        // three bytes is not reported yet.
        for (int i = startIndex; i < data.length - MAGIC_HEADERS.length; i++) {
            int j = 0;
            while (data[i + j] == MAGIC_HEADERS[j]) {
                j++;
                if (j == MAGIC_HEADERS.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * check if the data from begin to end contains a .PKGINFO file
     *
     * @param data  the data we want to check
     * @param begin begin index
     * @param end   end index
     * @return true whether the given starting and ending indexes contain a .PKGINFO file
     */
    private static boolean isControlPart(byte[] data, int begin, int end) {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, begin, end - begin)) {
            // Only the segment's first gzip member is decompressed. Signature bytes that appear by
            // chance inside compressed data give a segment that fails to parse, and it is then
            // reported as false below.
            TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(new GzipCompressorInputStream(byteArrayInputStream));
            ArchiveEntry packageArchiveEntry;
            try {
                while ((packageArchiveEntry = packageArchiveStream.getNextTarEntry()) != null) {
                    String entryName = packageArchiveEntry.getName();
                    if (".PKGINFO".equals(entryName)) {
                        return true;
                    }
                }
            } finally {
                packageArchiveStream.close();
            }
        } catch (Exception e) {
            log.debug("Unable parse tar.gz part", e);
        }
        return false;
    }
}
