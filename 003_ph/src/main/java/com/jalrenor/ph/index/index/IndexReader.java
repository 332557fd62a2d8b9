package com.jalrenor.ph.index.index;

import java.io.Closeable;
import java.io.IOException;

public interface IndexReader extends Closeable {
	/**
	 * This method checks if the index is empty.
	 *
	 * @return A boolean indicating whether the index is empty.
	 * @throws IOException If an I/O error occurs.
	 */
	boolean isEmpty() throws IOException;

	/**
	 * This method returns the first IndexedDataRow in the index without removing
	 * it.
	 *
	 * @return The first IndexedDataRow in the index.
	 * @throws IOException If an I/O error occurs.
	 */
	IndexedDataRow peek() throws IOException;

	/**
	 * This method returns the first IndexedDataRow in the index and removes it.
	 *
	 * @return The first IndexedDataRow in the index.
	 * @throws IOException If an I/O error occurs.
	 */
	IndexedDataRow pop() throws IOException;
}
