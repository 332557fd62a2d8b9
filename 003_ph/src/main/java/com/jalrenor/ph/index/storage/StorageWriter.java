package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.acl.exception.PackageException;

import java.io.Closeable;
import java.io.IOException;

public interface StorageWriter extends Closeable {
    /**
     * Add data block to storage
     * @param bytesToStore - data to store
     * @return offset of the data
     */
    long addDataBlock(byte[] bytesToStore) throws IOException, PackageException;
}
