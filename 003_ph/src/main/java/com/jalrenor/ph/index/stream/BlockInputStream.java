/*
 * Produces a byte stream of serialized items pulled from an IndexedDataProvider and, alongside,
 * writes index rows for each named index. Each item's bytes go into the read buffer, while one row
 * per index records the item's start offset in this stream, its size, a zero mask and the key from
 * that index's extractor. Rows collect in a per-index memory buffer and are appended to that
 * index's temporary file every hundredth item and when the provider returns null.
 */
package com.jalrenor.ph.index.stream;

import com.jalrenor.ph.index.descriptor.IndexKeyExtractor;
import com.jalrenor.ph.index.index.IndexHelper;
import com.jalrenor.ph.index.index.IndexedDataRow;
import com.jalrenor.ph.index.storage.IndexedData;
import com.jalrenor.ph.index.storage.IndexedDataProvider;
import com.jalrenor.ph.util.IndexPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class BlockInputStream<T extends IndexedData> extends AbstractBlockInputStream
{
    private static final int DATA_BUFF_CAPACITY = 100;
    private final IndexedDataProvider<T> blockProvider;
    private final Map<String, IndexKeyExtractor<T>> indexExtractors;
    private final Map<String, FileOutputStream> indexesFiles;
    private final Map<String, ByteArrayOutputStream> dataBuffPerIndex;
    private int processingItemIndex;
    /**
     * Running byte offset of the next item within this stream, starting at zero.
     */
    private long referenceInStorageFile;

    public BlockInputStream(IndexedDataProvider<T> indexMetadataProvider, Map<String, IndexKeyExtractor<T>> indexExtractors, String repoKey, String tmpUploadDir) throws IOException {
        this.blockProvider = indexMetadataProvider;
        this.indexExtractors = indexExtractors;
        this.indexesFiles = new HashMap<>();
        this.dataBuffPerIndex = new HashMap<>();

        for (String indexName : indexExtractors.keySet()) {
            // Opened in append mode, so rows land after any content the temp file already holds.
            this.indexesFiles.put(indexName, new FileOutputStream(IndexPathUtil.pathToIndexTempFile(tmpUploadDir, indexName, repoKey), true));
            this.dataBuffPerIndex.put(indexName, new ByteArrayOutputStream());
        }
    }

    @Override
    protected int fillBuffer(ByteArrayOutputStream buff) throws IOException
    {
        buff.reset();
        buffReadPosition = 0;

        // Whole items are added until the target is reached, so a block can exceed buffSize by up
        // to one item.
        while (buff.size() < buffSize)
        {
            T block = blockProvider.createData();
            processingItemIndex++;

            if (block == null)
            {
                for (Map.Entry<String, FileOutputStream> entry  : indexesFiles.entrySet()) {
                    flushDataBuff(entry);
                }

                // Returns -1 only when this call added no bytes; otherwise the items gathered so
                // far are served first.
                return buff.size() > 0 ? buff.size() : -1;
            }

            byte[] data = block.serialize();

            // Rows are written before the offset advances, so each row points at its item's start:
            // items of 40 and 60 bytes get references 0 and 40.
            writeIndexFiles(data, block);
            referenceInStorageFile += data.length;

            buff.write(data, 0, data.length);
        }

        return buff.size();
    }

    @Override
    public void close() throws IOException {
        // Only the index files are closed; the provider is not touched.
        for (OutputStream out : indexesFiles.values()) {
            out.close();
        }
    }

    private void writeIndexFiles(byte[] data, T block) throws IOException {
        IndexedDataRow indexedDataRow = new IndexedDataRow();
        indexedDataRow.setReference(referenceInStorageFile);
        indexedDataRow.setSize(data.length);
        indexedDataRow.setMask((byte) 0);

        for (Map.Entry<String, FileOutputStream> entry : indexesFiles.entrySet()) {
            String indexKey = indexExtractors.get(entry.getKey()).extractKey(block);
            indexedDataRow.setKey(indexKey);

            dataBuffPerIndex.get(entry.getKey()).write(IndexHelper.toBytes(indexedDataRow));

            // The counter is shared by all indexes, so every index flushes on the same item: at
            // item 100 each buffer holds rows 1 to 100 and is written out.
            if (processingItemIndex % DATA_BUFF_CAPACITY == 0)
            {
                flushDataBuff(entry);
            }
        }
    }

    private void flushDataBuff(Map.Entry<String, FileOutputStream> tempFileOutputStream) throws IOException {
        tempFileOutputStream.getValue().write(dataBuffPerIndex.get(tempFileOutputStream.getKey()).toByteArray());
        dataBuffPerIndex.get(tempFileOutputStream.getKey()).reset();
    }
}
