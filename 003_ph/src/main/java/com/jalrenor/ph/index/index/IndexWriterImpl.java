/*
 * Collects index rows in memory and uploads them on close to a temporary path built from tmpDir
 * and indexName. Each addRow serializes one row with IndexHelper.toBytes and appends it to an
 * in-memory buffer, and nothing is sent before close. In append mode the existing index file is
 * downloaded and streamed ahead of the new rows. The temporary file then holds the old rows
 * followed by the new ones.
 */
package com.jalrenor.ph.index.index;

import com.jalrenor.ph.acl.exception.PackageException;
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
public class IndexWriterImpl implements IndexWriter {

	private final PackageHandlerUploadService uploadService;
	private final PackageHandlerArtifactService downloadService;
	private final String repoKey;
	private final String tmpDir;
	private final boolean append;
	private final String indexName;
	private final ByteArrayOutputStream out;

	public IndexWriterImpl(PackageHandlerUploadService uploadService, PackageHandlerArtifactService downloadService,
			String repoKey, String indexName, boolean append, String tmpDir) {
		this.uploadService = uploadService;
		this.downloadService = downloadService;
		this.repoKey = repoKey;
		this.tmpDir = tmpDir;
		this.append = append;
		this.indexName = indexName;
		this.out = new ByteArrayOutputStream();
	}

	@Override
	public void addRow(IndexedDataRow indexedData) throws IOException {
		log.debug("Writing row {}", indexedData.getKey());
		// Rows keep their call order, with no sorting or duplicate check.
		out.write(IndexHelper.toBytes(indexedData));
	}

	@Override
	public void close() throws IOException {
		commit();
	}

	private void commit() throws IOException {
		InputStream streamToWrite = null;
		try {
			// toByteArray copies the whole buffer, so the serialized rows are held twice during
			// commit.
			ByteArrayInputStream newData = new ByteArrayInputStream(out.toByteArray());
			if (append) {
				InputStream existingIndexFile = downloadService.getStream(repoKey,
						IndexPathUtil.pathToIndexFile(indexName));
				streamToWrite = new SequenceInputStream(existingIndexFile, newData);
			} else {
				streamToWrite = newData;
			}
			// The target is the temporary path, so the index file itself is not written here.
			uploadService.upload(repoKey, IndexPathUtil.tmpPath(tmpDir, indexName), streamToWrite);
		} catch (PackageException e) {
			log.error("Error during stream close", e);
			throw new IOException("Error during stream close", e);
		} finally {
			// If getStream throws, streamToWrite is still null and nothing is closed. Closing the
			// SequenceInputStream also closes the downloaded stream.
			if (streamToWrite != null) {
				streamToWrite.close();
			}
		}
	}
}
