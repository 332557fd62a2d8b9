/*
 * Collects data blocks in memory and, on close, uploads the existing storage index file followed
 * by the new bytes to a temporary path. The constructor takes the existing file's length as the
 * starting offset, or starts at zero as a new stream when the lookup throws; addDataBlock hands
 * out each block's offset in that combined content, and close builds and uploads it.
 */
package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.IndexPathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StorageWriterImpl implements StorageWriter{
    private final PackageHandlerUploadService uploadService;
    private final PackageHandlerArtifactService downloadService;
    private final String repoKey;
    private final String storageName;
    private final String tmpDir;
    private final ByteArrayOutputStream outputStream;
    /**
     * True when no existing index file was found, so close uploads only the buffered bytes.
     */
    private boolean newStream;
    /**
     * Offset the next block will occupy in the uploaded content: the existing file length plus all
     * bytes added so far.
     */
    private long shift;

    public StorageWriterImpl(PackageHandlerUploadService uploadService, PackageHandlerArtifactService downloadService, String repoName, String storageName, String tmpDir) {
        this.uploadService = uploadService;
        this.downloadService = downloadService;
        this.repoKey = repoName;
        this.tmpDir = tmpDir;
        this.storageName = storageName;

        try {
            PackageArtifact artifact = downloadService.getArtifact(repoKey, IndexPathUtil.pathToIndexFile(storageName));
            this.shift = artifact.getLength();
            this.newStream = false;
        } catch (PackageException e) {
            this.newStream = true;
            this.shift = 0;
        }

        this.outputStream = new ByteArrayOutputStream();
    }

    @Override
    public void close() throws IOException {
        InputStream streamToWrite = null;
        try {
            ByteArrayInputStream newData = new ByteArrayInputStream(outputStream.toByteArray());
            if (!newStream) {
                // Offsets handed out earlier assume this stream yields exactly the length read in
                // the constructor, since the new bytes follow right after it.
                InputStream stream = downloadService.getStream(repoKey, IndexPathUtil.pathToIndexFile(storageName));
                streamToWrite = new SequenceInputStream(stream, newData);
            } else {
                streamToWrite = newData;
            }

            uploadService.upload(repoKey, IndexPathUtil.tmpPath(tmpDir, storageName), streamToWrite);
        } catch (PackageException e) {
            log.error("Error during stream close", e);
            throw new IOException("Error during stream close", e);
        } finally {
            // Closing the sequence also closes the downloaded stream it wraps.
            if (streamToWrite != null) { streamToWrite.close();}
        }
    }

    @Override
    public long addDataBlock(byte[] data) throws IOException {
        // With an existing file of 1000 bytes, adding 200 bytes returns 1000 and moves shift to
        // 1200, so the next block starts at 1200.
        long startPositionBeforeWrite = shift;
        outputStream.write(data);
        shift += data.length;
        return startPositionBeforeWrite;
    }
}
