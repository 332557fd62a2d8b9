/*
 * Tests the index service of an in-memory host. Entries serialize as name==version and are keyed
 * by name; createIndexes takes them from a supplier that answers null when done. Reading goes
 * through a filter that supplies a bracket prefix, a comma separator and a bracket suffix, and
 * hides deleted entries and, on request, yanked ones. An update applies add, delete and yank
 * commands and must leave no temporary index files behind.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.index.command.AddCommand;
import com.jalrenor.ph.index.command.DeleteCommand;
import com.jalrenor.ph.index.command.IndexCommand;
import com.jalrenor.ph.index.command.YankCommand;
import com.jalrenor.ph.index.descriptor.IndexDescriptor;
import com.jalrenor.ph.index.descriptor.IndexKeyExtractor;
import com.jalrenor.ph.index.index.IndexReader;
import com.jalrenor.ph.index.index.IndexReaderImpl;
import com.jalrenor.ph.index.storage.IndexDataFilter;
import com.jalrenor.ph.index.storage.IndexedData;
import com.jalrenor.ph.index.storage.IndexedStorageReader;
import com.jalrenor.ph.testing.InMemoryHost;
import com.jalrenor.ph.util.BitMaskUtils;
import com.jalrenor.ph.util.IndexPathUtil;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackageHandlerIndexServiceTest {
    private static final String REPO = "generic-local";
    /**
     * Built through IndexPathUtil.indexName, unlike the bare pkgs/index that the refusal test
     * expects to be rejected.
     */
    private static final String INDEX = IndexPathUtil.indexName("pkgs");
    /**
     * Entries are keyed by name, so a second add for b targets the same key as the first.
     */
    private static final IndexKeyExtractor<Entry> BY_NAME = Entry::name;

    record Entry(String name, String version) implements IndexedData {
        /**
         * Example: Entry a,1 serializes to the four UTF-8 bytes of a==1.
         */
        public byte[] serialize() {
            return (name + "==" + version).getBytes(StandardCharsets.UTF_8);
        }
    }

    private final InMemoryHost host = new InMemoryHost();
    private final PackageHandlerIndexService indexService = host.indexService();

    PackageHandlerIndexServiceTest() throws Exception {
    }

    @Test
    void createUpdateAndReadBackAnIndex() throws Exception {
        Iterator<Entry> entries = List.of(new Entry("a", "1"), new Entry("b", "1")).iterator();
        // The supplier answers null to end the stream of entries.
        indexService.createIndexes(REPO, () -> entries.hasNext() ? entries.next() : null,
                List.of(new IndexDescriptor<>(INDEX, BY_NAME)));
        assertTrue(indexService.indexExists(REPO, INDEX));
        assertEquals("[a==1,b==1]", read(false));
        try (IndexReader rows = new IndexReaderImpl(host.downloadService(), REPO, INDEX)) {
            // References read as byte offsets here: a==1 fills bytes 0 to 3, so b==1 starts at 4.
            assertEquals(0, rows.pop().getReference());
            assertEquals(4, rows.pop().getReference());
        }

        List<IndexCommand<Entry>> commands = List.of(new AddCommand<>(BY_NAME, new Entry("c", "2")),
                new AddCommand<>(BY_NAME, new Entry("b", "9")), (IndexCommand) new DeleteCommand(INDEX, "a"),
                (IndexCommand) new YankCommand(INDEX, "b"));
        indexService.updateIndex(REPO, INDEX, commands);

        // After the update, a is deleted and hidden, and c is added. b still reads b==1 although
        // b==9 was added, and it is shown because yanked entries are not hidden here.
        assertEquals("[b==1,c==2]", read(false));
        // With yanked entries hidden, b drops out and only c remains.
        assertEquals("[c==2]", read(true));
        // No stored key may contain tmp_index, so the update must remove its temporary files.
        assertFalse(host.files.keySet().stream().anyMatch(k -> k.contains("tmp_index")));
    }

    @Test
    void anIndexNameWithoutVersionIsRefused() {
        // A name built without IndexPathUtil.indexName must be refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> indexService.createIndexes(REPO, () -> null,
                List.of(new IndexDescriptor<Entry>("pkgs/index", BY_NAME))));
    }

    private String read(boolean hideYanked) throws Exception {
        IndexDataFilter filter = new IndexDataFilter() {
            public boolean apply(String name, byte mask) {
                // Keeps an entry unless it is deleted, or yanked while hideYanked is set; the name
                // is ignored.
                return !BitMaskUtils.isDeleted(mask) && !(hideYanked && BitMaskUtils.isYanked(mask));
            }

            public String getPrefix() {
                return "[";
            }

            public String getSuffix() {
                return "]";
            }

            public String getSeparator() {
                return ",";
            }
        };
        StringBuilder text = new StringBuilder();
        byte[] chunk = new byte[64];
        try (IndexedStorageReader reader = indexService.read(REPO, INDEX, filter, 1024)) {
            // chunks smaller than the array: the reader must not fill past the length asked
            for (int n; (n = reader.read(chunk, 0, 3)) != -1; ) {
                // Each call must return at most the three bytes asked, even though the array has
                // room for 64.
                assertTrue(n <= 3);
                // Decoding chunk by chunk works only because every character here is ASCII; a
                // UTF-8 sequence split between two chunks would decode wrongly.
                text.append(new String(chunk, 0, n, StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }
}
