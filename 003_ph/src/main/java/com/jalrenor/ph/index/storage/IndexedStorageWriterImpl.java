/*
 * Writes data blocks into one storage file and one or more indexes, staging everything in a
 * temporary directory that close moves to the index directory. addDataBlock appends the serialized
 * bytes to storage and adds a row with the returned reference and size to each index. writeAll
 * instead streams all blocks from a provider as one storage upload, then uploads a prepared local
 * file for each index. The storage name and temporary directory come from the first descriptor's
 * index name, so all indexes share that storage and staging location.
 */
package com.jalrenor.ph.index.storage;

import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.index.descriptor.IndexDescriptor;
import com.jalrenor.ph.index.descriptor.IndexKeyExtractor;
import com.jalrenor.ph.index.index.IndexWriter;
import com.jalrenor.ph.index.index.IndexWriterImpl;
import com.jalrenor.ph.index.index.IndexedDataRow;
import com.jalrenor.ph.index.stream.BlockInputStream;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.IndexPathUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class IndexedStorageWriterImpl<T extends IndexedData> implements IndexedStorageWriter<T> {
    private final StorageWriter storageWriter;
    private final Map<String, IndexKeyExtractor<T>> indexDescriptors;
    private final Map<String, IndexWriter> indexWriters;
    private final PackageHandlerUploadService uploadService;
    private final PackageHandlerRepositoryService repositoryService;
    private final String repoKey;
    private final String storageName;
    /**
     * Set by addDataBlock; close closes the index and storage writers only when it is true.
     */
    private boolean closeNeeded = false;
    private final String tmpDir;

    public IndexedStorageWriterImpl(PackageHandlerUploadService uploadService,
                                    PackageHandlerArtifactService downloadService,
                                    PackageHandlerRepositoryService repositoryService,
                                    String repoKey,
                                    List<IndexDescriptor<T>> indexDescriptors,
                                    boolean append) {
        // The first descriptor fixes the storage name and staging directory, so an empty list
        // cannot be used.
        if (indexDescriptors.isEmpty()) {
            throw new IllegalArgumentException("At least one indexDescriptor should be passed");
        }
        this.uploadService = uploadService;
        this.repositoryService = repositoryService;
        indexWriters = Maps.newHashMap();
        String indexName = indexDescriptors.get(0).getIndexName();
        // Obtain properties from first index
        storageName = IndexPathUtil.storageNameFromIndex(indexName);
        this.repoKey = repoKey;
        tmpDir = createTmpDir(this.repoKey, IndexPathUtil.extractPackageIdFromIndexName(indexName));
        storageWriter = new StorageWriterImpl(uploadService, downloadService, repoKey, storageName, tmpDir);
        // Collectors.toMap throws IllegalStateException if two descriptors share an index name.
        this.indexDescriptors = indexDescriptors.stream().collect(Collectors.toMap(IndexDescriptor::getIndexName, IndexDescriptor::getKeyExtractor));
        for (IndexDescriptor<T> descriptor : indexDescriptors) {
            indexWriters.put(descriptor.getIndexName(), new IndexWriterImpl(uploadService, downloadService, repoKey, descriptor.getIndexName(), append, tmpDir));
        }
    }

    @Override
    public void addDataBlock(T indexedData) throws IOException, PackageException {
        closeNeeded = true;
        byte[] bytesToStore = indexedData.serialize();
        long reference = storageWriter.addDataBlock(bytesToStore);
        // A single row object is shared by all indexes; only its key is replaced before each
        // addRow.
        IndexedDataRow indexedDataRow = new IndexedDataRow();
        indexedDataRow.setReference(reference);
        indexedDataRow.setSize(bytesToStore.length);
        // New rows start with every mask bit cleared.
        indexedDataRow.setMask((byte) 0);
        indexWriters.forEach((key, value) -> {
            try {
                indexedDataRow.setKey(indexDescriptors.get(key).extractKey(indexedData));
                value.addRow(indexedDataRow);
            } catch (Exception e) {
                log.error("Failed to add new row with key:{}", key, e);
                throw new IllegalStateException("Failed to add new row with key:" + key, e);
            }
        });
    }

    @Override
    public void writeAll(IndexedDataProvider<T> storageBlockProvider) throws PackageException {
        try {
            String tempUploadDir = uploadService.getTempUploadDir().getAbsolutePath();
            try (BlockInputStream<T> storageStream = new BlockInputStream<>(storageBlockProvider, indexDescriptors, this.repoKey, tempUploadDir)) {
                // The storage stream is uploaded and closed before any index file is read from the
                // upload service's temp directory.
                uploadService.upload(this.repoKey, IndexPathUtil.tmpPath(tmpDir, storageName), storageStream);
            }
            log.debug("Storage file {} uploaded for repoKey {}", storageName, this.repoKey);
            for (String indexName : indexDescriptors.keySet()) {
                String pathToIndexFile = IndexPathUtil.pathToIndexTempFile(tempUploadDir, indexName, this.repoKey);
                try (FileInputStream indexStream = new FileInputStream(pathToIndexFile)) {
                    uploadService.upload(this.repoKey, IndexPathUtil.tmpPath(tmpDir, indexName), indexStream);
                }
                log.debug("Index file {} uploaded for repoKey {}", indexName, this.repoKey);
                // Each local index file is deleted only after its upload succeeds; an upload
                // failure leaves it on disk.
                Files.deleteIfExists(Path.of(pathToIndexFile));
            }
        } catch (IOException e) {
            throw new PackageInternalServerError("Failed to create storage/index file", e);
        }
    }

    /**
     * The move to the index directory runs even when no block was added, which is how the files
     * uploaded by writeAll reach their final place.
     */
    @Override
    public void close() throws IOException {
        if (closeNeeded) {
            // closeQuietly logs each index writer's failure and carries on, while a storage writer
            // failure propagates and skips the move.
            indexWriters.forEach((indexName, indexWriter) ->
                    IOUtils.closeQuietly(indexWriter,
                            e -> log.error("Failed to close index:{}", indexName, e)));
            storageWriter.close();
        }
        try {
            repositoryService.move(repoKey, repoKey, tmpDir, IndexPathUtil.INDEX_DIR_PATH);
        } catch (PackageException e) {
            log.error("Error during moving index/storage to final destination. Message: {}", e.getMessage());
            log.debug("Error during moving index/storage to final destination", e);
            throw new IOException("Error during moving index/storage to final destination", e);
        }
    }

    /**
     * Joins a fixed prefix, the repository key and the package id with underscores; for example,
     * key libs and id pkg give the prefix followed by _libs_pkg.
     */
    @NonNull
    private String createTmpDir(String repoKey, String storageName) {
        return String.join("_", ".jfrog/tmp_index", repoKey, storageName);
    }
}
