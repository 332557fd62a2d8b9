/*
 * Sink for index rows, finished by close.
 */
package com.jalrenor.ph.index.index;

import java.io.Closeable;
import java.io.IOException;

public interface IndexWriter extends Closeable {
	void addRow(IndexedDataRow indexedData) throws IOException;
}
