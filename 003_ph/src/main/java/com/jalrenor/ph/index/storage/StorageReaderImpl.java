/*
 * Reads a storage file sequentially through a fixed-size buffer that is refilled from the download
 * stream whenever it runs dry. Reads and skips share the buffer position, so each call continues
 * where the previous one stopped.
 */
package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.index.index.IndexHelper;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.util.IndexPathUtil;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class StorageReaderImpl implements StorageReader {
    private final String storageName;
    private final InputStream inputStream;
    private final byte[] buffer;
    private int pointer;
    /**
     * Number of valid bytes in the buffer after the last refill; -1 before the first refill or at
     * end of stream.
     */
    private int end;

    public StorageReaderImpl(PackageHandlerArtifactService downloadService, PackageHandlerRepositoryService repoService, String repoKey, String storageName) throws PackageException {
        this(downloadService, repoService, repoKey, storageName, IndexHelper.DEFAULT_BUFFER_SIZE);
    }

    public StorageReaderImpl(PackageHandlerArtifactService downloadService, PackageHandlerRepositoryService repoService, String repoKey, String storageName, int bufferSize) throws PackageException {
        this.storageName = storageName;
        repoService.getPackageRepository(repoKey);
        this.inputStream = downloadService.getStream(repoKey, IndexPathUtil.pathToIndexFile(storageName));
        this.buffer = new byte[bufferSize];
        // Negative markers make the first read or skip refill the buffer.
        this.pointer = -1;
        this.end = -1;
    }

    /**
     * Returns at most the bytes left in the current buffer, so a call can yield fewer than size.
     * For example, with end 8, pointer 6 and size 5 it gives 2, and the next call refills. It
     * returns -1 only when a refill hits end of stream.
     */
    @Override
    public int read(long reference, int size, int offset, byte[] bytes) throws IOException {
        if (pointer < 0 || pointer >= end) {
            end = inputStream.read(buffer, 0, buffer.length);
            if (end == -1){
                return -1;
            }
            pointer = 0;
        }
        // A negative size is treated as zero, so such a call copies nothing but may still trigger
        // a refill.
        if (size < 0) {
            size = 0;
        }
        int toRead = Math.min(size, bytes.length - offset);
        toRead = Math.min(toRead, end - pointer);
        System.arraycopy(buffer, pointer, bytes, offset, toRead);
        pointer += toRead;
        return toRead;
    }

    /**
     * Advances through as many refills as needed until size bytes are passed; reaching end of
     * stream ends the skip without an error.
     */
    @Override
    public void skip(int size) throws IOException {
        while(size > 0) {
            if (pointer < 0 || pointer >= end) {
                end = inputStream.read(buffer, 0, buffer.length);
                if (end == -1) {
                    return;
                }
                pointer = 0;
            }
            int toRead = Math.min(size, end - pointer);
            pointer += toRead;
            size -= toRead;
        }
    }

    @Override
    public void close() throws IOException {
        IOUtils.closeQuietly(inputStream, e -> log.error("Failed to close storage stream:{}", storageName, e));
    }
}
