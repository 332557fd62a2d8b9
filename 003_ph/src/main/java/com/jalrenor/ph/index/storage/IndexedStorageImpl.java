/*
 * Implements indexed storage on top of the artifact download, upload and repository services,
 * building a fresh reader, writer or editor for each call. Reads wrap a filtered index-and-storage
 * reader between constant prefix and suffix byte sources taken from the filter. Storage edits
 * first drop add commands whose keys already have live rows in the index, then append the rest
 * through a writer bound to that single index. Full writes go through a writer opened without
 * append.
 */
package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.index.command.AddCommand;
import com.jalrenor.ph.index.command.ModifyIndexCommand;
import com.jalrenor.ph.index.command.ModifyStorageCommand;
import com.jalrenor.ph.index.descriptor.IndexDescriptor;
import com.jalrenor.ph.index.descriptor.IndexKeyExtractor;
import com.jalrenor.ph.index.index.IndexReader;
import com.jalrenor.ph.index.index.IndexReaderImpl;
import com.jalrenor.ph.index.index.IndexedDataRow;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.BitMaskUtils;
import com.jalrenor.ph.util.IndexPathUtil;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IndexedStorageImpl<T extends IndexedData> implements IndexedStorage<T> {
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerUploadService uploadService;
    private final PackageHandlerRepositoryService repositoryService;

    public IndexedStorageImpl(PackageHandlerArtifactService downloadService, PackageHandlerUploadService uploadService, PackageHandlerRepositoryService repositoryService) {
        this.downloadService = downloadService;
        this.uploadService = uploadService;
        this.repositoryService = repositoryService;
    }

    /**
     * Index and storage files are opened with the same buffer size, and the storage name is
     * derived from the index name, so both readers walk the same data set.
     */
    @Override
    public IndexedStorageReaderImpl getReader(String repoKey, String indexName, IndexDataFilter dataFilter, int bufferSize) throws PackageException, IOException {
        IndexReader indexReader = new IndexReaderImpl(downloadService, repoKey, indexName, bufferSize);
        StorageReader storageReader = new StorageReaderImpl(downloadService, repositoryService, repoKey, IndexPathUtil.storageNameFromIndex(indexName), bufferSize);
        ComplexIndexedStorageReader indexedStorageReader = new ComplexIndexedStorageReader(indexReader, storageReader, dataFilter, dataFilter.getSeparator());
        return new IndexedStorageReaderImpl(new ConstantBufferProvider(dataFilter.getPrefix()), indexedStorageReader, new ConstantBufferProvider(dataFilter.getSuffix()));
    }

    @Override
    public IndexedStorageWriter<T> getWriter(String repoKey, List<IndexDescriptor<T>> descriptors) {
        return getWriter(repoKey, descriptors, false);
    }

    /**
     * The append flag is passed to every index writer; only editStorage passes true.
     */
    private IndexedStorageWriter<T> getWriter(String repoKey,
                                              List<IndexDescriptor<T>> descriptors, boolean append) {
        return new IndexedStorageWriterImpl<>(uploadService, downloadService, repositoryService, repoKey, descriptors, append);
    }

    @Override
    public final void editMask(String repoKey, String indexName, List<ModifyIndexCommand> maskCommands) throws IOException, PackageException {
        IndexedStorageEditorImpl indexedStorageWriter = new IndexedStorageEditorImpl(downloadService, uploadService, repoKey, indexName);
        indexedStorageWriter.modifyMask(maskCommands);
        log.debug("Mask command execution completed for repo {} and index {}", repoKey, indexName);
    }

    @Override
    public void editStorage(String repoKey, String indexName, List<ModifyStorageCommand<T>> storageCommands) throws IOException, PackageException {
        // Only add commands are acted on here; any other storage command type in the list is
        // dropped.
        List<AddCommand<T>> add = storageCommands
                .stream().filter(c -> c instanceof AddCommand).map(c -> (AddCommand<T>) c).collect(Collectors.toList());
        add = filterOutAlreadyExistingInIndexRecords(repoKey, indexName, add);
        if (!add.isEmpty()) {
            // The key extractor of the first remaining command becomes the extractor for all rows
            // written to this index below.
            IndexKeyExtractor<T> keyExtractor = add.stream().findFirst().orElseThrow().getKeyExtractor();
            // Closing the writer at the end of this block closes the index and storage writers and
            // moves the files from the temporary directory to the index directory.
            try (IndexedStorageWriter<T> writer = getWriter(repoKey, List.of(new IndexDescriptor<>(indexName, keyExtractor)), true)) {
                for (AddCommand<T> indexCommand : add) {
                    writer.addDataBlock(indexCommand.getIndexedData());
                }
            }
        }
        log.debug("Storage command completed for indexName {} and repoKey {}", indexName, repoKey);
    }

    /**
     * Removes add commands whose key already belongs to a non-deleted index row. For example,
     * adding keys a, b and c to an index holding a live a and a deleted b keeps the commands for b
     * and c. Two commands for the same new key both survive.
     */
    @NonNull
    private List<AddCommand<T>> filterOutAlreadyExistingInIndexRecords(String repoKey, String indexName, List<AddCommand<T>> add) throws IOException, PackageException {
        try (IndexReader indexReader = new IndexReaderImpl(downloadService, repoKey, indexName)) {
            Set<String> forAdd = add.stream().map((cmd) -> cmd.getKeyExtractor().extractKey(cmd.getIndexedData()))
                    .collect(Collectors.toSet());
            // Stops scanning as soon as every candidate key has been found, so the whole index is
            // read only when some key is new.
            while (!forAdd.isEmpty() && !indexReader.isEmpty()) {
                IndexedDataRow indexRecord = indexReader.pop();
                if (!BitMaskUtils.isDeleted(indexRecord.getMask())) {
                    forAdd.remove(indexRecord.getKey());
                }
            }
            add = add.stream().filter(cmd -> forAdd.contains(cmd.getKeyExtractor().extractKey(cmd.getIndexedData())))
                    .collect(Collectors.toList());
        }
        return add;
    }

    @Override
    public void writeAll(String repoKey, List<IndexDescriptor<T>> descriptors, IndexedDataProvider<T> storageBlockProvider) throws PackageException {
        try (IndexedStorageWriter<T> writer = getWriter(repoKey, descriptors)) {
            writer.writeAll(storageBlockProvider);
        } catch (IOException e) {
            throw new PackageInternalServerError("Error during index/storage write", e);
        }
    }
}
