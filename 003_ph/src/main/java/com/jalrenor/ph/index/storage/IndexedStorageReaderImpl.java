package com.jalrenor.ph.index.storage;

import java.io.IOException;

/**
 * Streams the prefix, then the filtered entries, then the suffix.
 */
public class IndexedStorageReaderImpl extends IndexedStorageReader {
    private final ConstantBufferProvider prefix;
    private final ComplexIndexedStorageReader body;
    private final ConstantBufferProvider suffix;
    private boolean bodyDone;

    public IndexedStorageReaderImpl(ConstantBufferProvider prefix, ComplexIndexedStorageReader body, ConstantBufferProvider suffix) {
        this.prefix = prefix;
        this.body = body;
        this.suffix = suffix;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int read = prefix.read(b, off, len);
        if (read != -1) {
            return read;
        }
        // The body answers 0 when it only skipped filtered entries, so it is asked again until it
        // gives data or ends.
        while (!bodyDone) {
            read = body.read(b, off, len);
            if (read > 0) {
                return read;
            }
            bodyDone = read == -1;
        }
        return suffix.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        body.close();
    }
}
