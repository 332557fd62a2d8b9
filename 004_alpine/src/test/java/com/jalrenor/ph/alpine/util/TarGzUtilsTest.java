/*
 * Builds two single-entry tar.gz archives in a JUnit temporary directory, concatenates them, and
 * reads the joined file looking for the second archive's entry. The first archive is written once
 * with its end-of-archive blocks and once without them, and the test compares what the reader
 * finds in each case.
 */
package com.jalrenor.ph.alpine.util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Joining tar.gz files: only a first part written without the end-of-archive blocks lets the
 * reader reach the entries of the second part.
 */
class TarGzUtilsTest {
    /**
     * JUnit supplies a fresh directory for the test, and both join calls write into it. Each call
     * rewrites the same input and archive paths, and only the joined file name carries the flag,
     * e.g. joined-true.
     */
    @TempDir
    Path dir;

    private File join(boolean skipEndOfTarBlocks) throws Exception {
        File first = Files.writeString(dir.resolve("sig"), "signature").toFile();
        File second = Files.writeString(dir.resolve("index"), "P:foo\nV:1.0-r0\n").toFile();
        File firstTarGz = dir.resolve("sig.tar.gz").toFile();
        File secondTarGz = dir.resolve("index.tar.gz").toFile();
        // The flag is passed only for the first archive; the second archive uses the overload
        // without it.
        TarGzUtils.compressOneFileIntoTarGz(firstTarGz, first, ".SIGN.RSA.key.rsa.pub", skipEndOfTarBlocks);
        TarGzUtils.compressOneFileIntoTarGz(secondTarGz, second, "APKINDEX");
        File joined = dir.resolve("joined-" + skipEndOfTarBlocks).toFile();
        TarGzUtils.concatTwoTarGz(joined, firstTarGz, secondTarGz);
        return joined;
    }

    @Test
    void secondPartIsReadableOnlyAfterAFirstPartWithoutEndBlocks() throws Exception {
        try (FileInputStream in = new FileInputStream(join(true))) {
            assertArrayEquals("P:foo\nV:1.0-r0\n".getBytes(StandardCharsets.UTF_8), TarGzUtils.readTarGzEntryIntoBytes(in, "APKINDEX"));
        }
        try (FileInputStream in = new FileInputStream(join(false))) {
            // With end blocks left in the first part, the reader is expected to report the entry
            // as missing by returning null rather than by throwing.
            assertNull(TarGzUtils.readTarGzEntryIntoBytes(in, "APKINDEX"));
        }
    }
}
