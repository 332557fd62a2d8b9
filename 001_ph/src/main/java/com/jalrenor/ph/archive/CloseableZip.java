/*
 * Copies an input stream into a uniquely named temporary .zip file so it can be opened as a
 * ZipFile, and deletes that file on close. The constructor must succeed before getInternalFile is
 * used, and close should come last.
 */
package com.jalrenor.ph.archive;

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
    private final File internalFile;

    public CloseableZip(InputStream inputStream) throws IOException {
        this.internalFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
        // deleteOnExit is the fallback if close is never called, so the temp file is removed at
        // the latest when the JVM exits normally.
        this.internalFile.deleteOnExit();
        try {
            FileUtils.copyInputStreamToFile(inputStream, internalFile);
        } catch (IOException e) {
            // On a failed copy the partial temp file is deleted before the exception is rethrown,
            // so a failed constructor leaves no file behind; a failed delete is only logged.
            try {
                if (!Files.deleteIfExists(internalFile.toPath())) {
                    log.error("Could not delete temp file '" + this.internalFile.getAbsolutePath() + "'!");
                }
            } catch (IOException f) {
                log.debug("Fail to remove file after failed fill data: ", f);
            }
            throw e;
        }
    }

    /**
     * Each call opens a new ZipFile on the same temp file; the caller owns and closes each
     * returned ZipFile.
     */
    public ZipFile getInternalFile() throws IOException {
        return new ZipFile(internalFile);
    }

    @Override
    public void close() {
        // Deletion errors are ignored here; the file then stays until JVM exit via deleteOnExit.
        FileUtils.deleteQuietly(internalFile);
    }
}
