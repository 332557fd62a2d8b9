/*
 * Keeps a zip archive's bytes in a temporary file so it can be opened as a Commons Compress
 * ZipFile. The constructor copies the whole stream at once, each getInternalFile call opens a new
 * ZipFile that the caller must close, and close deletes the temp file.
 */
package com.jalrenor.ph.go.utils.archive;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;

@Slf4j
public class CloseableZip implements Closeable {

    /*
     * Actual data is stored in a temp file.
     */
    private final File internalFile;

    public CloseableZip(InputStream inputStream) throws IOException {
        internalFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
        // Deletion at JVM exit is a backup in case close is never called.
        internalFile.deleteOnExit();
        try {
            FileUtils.copyInputStreamToFile(inputStream, internalFile);
        } catch (IOException ex) {
            try {
                // If the copy fails, the temp file is removed at once and the original exception
                // is rethrown, since the caller gets no object to close.
                if (!Files.deleteIfExists(internalFile.toPath())) {
                    log.error("Could not delete temp file '" + internalFile.getAbsolutePath() + "'!");
                }
            } catch (IOException f) {
                // Nothing more to do if the file cannot be removed
                log.debug("Fail to remove file after failed fill data: ", f);
            }
            throw ex;
        }
    }

    public ZipFile getInternalFile() throws IOException {
        return new ZipFile(internalFile);
    }

    @Override
    public void close() {
        FileUtils.deleteQuietly(internalFile);
    }
}
