/*
 * Reads serialized index rows from a stream in batches, keeping one fixed-size byte buffer across
 * calls. fillBuffer appends stream bytes into the buffer's free tail, IndexHelper.parseDataTo
 * turns buffered bytes into rows through AddIndexRowToList, and the buffer count is then set to
 * the bytes the parser reports as unprocessed.
 */
package com.jalrenor.ph.index.stream;

import com.jalrenor.ph.index.index.IndexHelper;
import com.jalrenor.ph.index.index.IndexedDataRow;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class IndexBatchReader {
    private final InputStream inputStream;
    private final int batchSize;
    private final AccessibleByteArrayOutputStream buffer;

    public IndexBatchReader(InputStream inputStream, int batchSize, int bufferSize) {
        this.inputStream = inputStream;
        this.buffer = new AccessibleByteArrayOutputStream(bufferSize);
        this.batchSize = batchSize;
    }

    public LinkedList<IndexedDataRow> readNextBatch() throws IOException {
        LinkedList<IndexedDataRow> list = new LinkedList<>();
        int read = 0;
        // Starts from the bytes left by the previous call, so leftover bytes are parsed before any
        // new read.
        IndexHelper.ProcessingResult result = new IndexHelper.ProcessingResult(buffer.size(), false);

        // Stops at end of stream or once the batch is full; near the end a batch may be short, and
        // an empty list means nothing was left to read.
        while (read >=0 && list.size() < batchSize) {
            if (result.getBytesLeftForProcessing() <= 0 || result.isLoadMore()) {
                read = fillBuffer();
            }

            if (buffer.size() > 0) {
                result = IndexHelper.parseDataTo(buffer, new AddIndexRowToList(list, batchSize));
                buffer.updateCount(result.getBytesLeftForProcessing());
            }
        }

        return list;
    }

    private int fillBuffer() throws IOException {
        // No free space means a row does not fit in the buffer, so reading cannot make progress.
        if (buffer.getBuff().length - buffer.size() == 0) {
            throw new IllegalArgumentException("Buffer size isn't enough to read full index row. Please increase buffer.");
        }

        int read = inputStream.read(buffer.getBuff(), buffer.size(), buffer.getBuff().length - buffer.size());
        if (read > 0) {
            buffer.updateCount(buffer.size() + read);
        }

        return read;
    }

    private static class AddIndexRowToList implements IndexHelper.ParseOperation {
        private final LinkedList<IndexedDataRow> list;
        private final int batchLimit;

        public AddIndexRowToList(LinkedList<IndexedDataRow> list, int batchLimit) {
            this.list = list;
            this.batchLimit = batchLimit;
        }

        @Override
        public boolean apply(byte[] buffer, int offset, int keySize) throws IOException {
            list.add(IndexHelper.extractIndexedRow(buffer, offset, keySize));
            // Reports true once the list holds batchLimit rows.
            return list.size() >= batchLimit;
        }
    }
}
