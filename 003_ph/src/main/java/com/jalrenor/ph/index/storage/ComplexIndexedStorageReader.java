/*
 * Streams the stored bytes of the index rows that pass a filter into caller buffers, one read call
 * at a time. The index reader supplies rows in order and the storage reader supplies their bytes
 * sequentially, so rejected rows are skipped in storage to keep the two aligned. State carried
 * between calls (bytes already read of the current row, the separator's progress and the stop
 * flag) lets one row span several reads. The separator is written before each accepted row after
 * the first.
 */
package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.index.index.IndexReader;
import com.jalrenor.ph.index.index.IndexedDataRow;

import java.io.Closeable;
import java.io.IOException;

public class ComplexIndexedStorageReader implements Closeable {
    private final IndexReader indexReader;
    private final StorageReader storageReader;
    private final IndexDataFilter dataFilter;
    private final Separator separator;
    /**
     * Bytes of the peeked row already copied out; zero means the next storage read starts a new
     * row.
     */
    private int bytesReadInBloc;
    private boolean shouldStopReading;

    public ComplexIndexedStorageReader(IndexReader indexReader, StorageReader storageReader, IndexDataFilter dataFilter, String sep) {
        this.indexReader = indexReader;
        this.storageReader = storageReader;
        this.dataFilter = dataFilter;
        this.separator = new Separator(sep);
        this.bytesReadInBloc = 0;
    }

    public int read(byte[] b, int offset, int length) throws IOException {
        if (indexReader.isEmpty()) {
            return -1;
        } else if (b.length != 0 && length != 0) {
            if (offset >= b.length) {
                throw new IllegalArgumentException("The offset field can't greater than array length");
            } else if (length < 0) {
                throw new IllegalArgumentException("The length field can't be negative");
            } else {
                return this.fillBuffer(b, offset, length);
            }
        } else {
            return 0;
        }
    }

    private int fillBuffer(byte[] b, int offset, int length) throws IOException {
        if (shouldStopReading) {
            return -1;
        }
        int read = 0;
        int toRead = Math.min(b.length - offset, length);
        while (!indexReader.isEmpty() && read < toRead) {
            IndexedDataRow row = indexReader.peek();
            // Skipping the rejected row's bytes keeps the storage stream positioned at the next
            // row before the index row is dropped.
            if (!dataFilter.apply(row.getKey(), row.getMask())) {
                storageReader.skip(row.getSize());
                indexReader.pop();
                bytesReadInBloc = 0;
                continue;
            }
            read = readSeparator(b, offset, length, read);
            read = readFromStorage(b, offset, read, toRead, row);
            // bytesReadInBloc is zero here only once a row has been fully read, so the first
            // complete matching row ends the data and every later call returns -1.
            if (dataFilter.shouldReturnOnFirstResultFound() && bytesReadInBloc == 0) {
                shouldStopReading = true;
                break;
            }
        }
        return read;
    }

    private int readSeparator(byte[] b, int offset, int length, int read) {
        if (separator.isReady()) {
            read += separator.read(b, offset + read, length - read);
        }
        return read;
    }

    private int readFromStorage(byte[] b, int offset, int read, int toRead, IndexedDataRow row) throws IOException {
        // Copies at most the free buffer space or the row's remaining bytes. For example, a
        // 10-byte row read through 4-byte buffers yields 4, 4 and 2, and only the third call pops
        // the row and arms the separator.
        int currentRead = storageReader.read(row.getReference() + bytesReadInBloc, Math.min(toRead - read, row.getSize() - bytesReadInBloc), offset + read, b);
        if (currentRead + bytesReadInBloc >= row.getSize()) {
            indexReader.pop();
            separator.reset();
            bytesReadInBloc = 0;
        } else {
            bytesReadInBloc += currentRead;
        }
        return read + currentRead;
    }

    @Override
    public void close() throws IOException {
        indexReader.close();
        storageReader.close();
    }
}
