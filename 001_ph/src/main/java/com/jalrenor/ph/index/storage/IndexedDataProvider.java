/*
 * Factory hook that supplies an indexed item of type T.
 */
package com.jalrenor.ph.index.storage;

public interface IndexedDataProvider<T extends IndexedData> {
    T createData();
}
