/*
 * Serves an index file row by row from a download stream. IndexBatchReader decodes rows in batches
 * into a list, and peek and pop take rows from the front of that list. Only isEmpty fetches the
 * next batch. Callers therefore need to call isEmpty before each peek or pop, or they get null at
 * a batch boundary even when more rows follow. close releases the download stream and logs, rather
 * than throws, on failure.
 */
package com.jalrenor.ph.index.index;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.index.stream.IndexBatchReader;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.util.IndexPathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class IndexReaderImpl implements IndexReader {
	private final String indexName;
	private final InputStream stream;
	private final IndexBatchReader indexedRecordsStream;
	private LinkedList<IndexedDataRow> list;

	public IndexReaderImpl(PackageHandlerArtifactService downloadService, String repoKey, String indexName)
			throws PackageException {
		this(downloadService, repoKey, indexName, IndexHelper.DEFAULT_BUFFER_SIZE);
	}

	public IndexReaderImpl(PackageHandlerArtifactService downloadService, String repoKey, String indexName,
			int bufferSize) throws PackageException {
		this.indexName = indexName;
		stream = downloadService.getStream(repoKey, IndexPathUtil.pathToIndexFile(indexName));
		// The reader is created with a batch argument of 1000 and the caller's buffer size, which
		// defaults to IndexHelper.DEFAULT_BUFFER_SIZE.
		indexedRecordsStream = new IndexBatchReader(stream, 1000, bufferSize);

		try {
			// The first batch is read here, so list is never null after construction. On failure
			// the stream is closed before rethrowing, because the caller gets no object to close.
			list = indexedRecordsStream.readNextBatch();
		} catch (IOException e) {
			IOUtils.closeQuietly(stream, ex -> log.error("Failed to close stream:{}", indexName, ex));
			throw new PackageInternalServerError("Error reading index", e);
		}
	}

	@Override
	public boolean isEmpty() throws IOException {
		// The list is refilled only when the current batch is used up. If the next batch is also
		// empty, this returns true.
		if (list.isEmpty()) {
			list = indexedRecordsStream.readNextBatch();
		}
		return list.isEmpty();
	}

	@Override
	public IndexedDataRow peek() {
		// peek and pop never read ahead, so they return null whenever the current batch is empty.
		if (!list.isEmpty()) {
			return list.getFirst();
		}
		return null;
	}

	@Override
	public IndexedDataRow pop() {
		if (!list.isEmpty()) {
			return list.removeFirst();
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		IOUtils.closeQuietly(stream, e -> log.error("Failed to close stream:{}", indexName, e));
	}
}
