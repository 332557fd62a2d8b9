/*
 * Re-emits an index stream row by row, applying mask changes from modify commands to rows whose
 * key matches. Rows are read in batches of 100 through IndexBatchReader, each batch is
 * re-serialized into the block buffer, and rows with no matching command pass through unchanged.
 */
package com.jalrenor.ph.index.stream;

import com.jalrenor.ph.index.command.ModifyIndexCommand;
import com.jalrenor.ph.index.index.IndexHelper;
import com.jalrenor.ph.index.index.IndexedDataRow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class IndexMaskEditingInputStream extends AbstractBlockInputStream
{
    private static final int DATA_BUFF_CAPACITY = 100;
    private final InputStream originalIndexStream;
    private final IndexBatchReader blockProvider;
    private final Map<String, Function<Byte, Byte>> operationsOverKeys;

    public IndexMaskEditingInputStream(InputStream originalIndex, Collection<ModifyIndexCommand> commands) {
        this.originalIndexStream = originalIndex;
        this.blockProvider = new IndexBatchReader(originalIndex, DATA_BUFF_CAPACITY, IndexHelper.DEFAULT_BUFFER_SIZE);
        // Commands sharing a key are chained in stream order: with f then g for one key, a mask m
        // becomes g(f(m)).
        this.operationsOverKeys = commands.stream().collect(Collectors.toMap(ModifyIndexCommand::getKeyValueToModify, ModifyIndexCommand::getOperationOnMask, (first, second) -> first.andThen(second)));
    }

    @Override
    public void close() throws IOException {
        originalIndexStream.close();
    }

    @Override
    protected int fillBuffer(ByteArrayOutputStream buff) throws IOException
    {
        buff.reset();
        buffReadPosition = 0;
        LinkedList<IndexedDataRow> indexedDataRows = blockProvider.readNextBatch();

        // An empty batch means the source index is exhausted, which ends this stream.
        if (indexedDataRows.isEmpty()) {
            return -1;
        }

        for (IndexedDataRow index : indexedDataRows) {
            if (operationsOverKeys.containsKey(index.getKey())) {
                index.setMask(operationsOverKeys.get(index.getKey()).apply(index.getMask()));
            }

            buff.write(IndexHelper.toBytes(index));
        }

        return buff.size();
    }
}
