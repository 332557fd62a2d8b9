package com.jalrenor.ph.index.stream;

import com.jalrenor.ph.index.storage.DeltaBasedIndexFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IncrementalIndexStreamerTest {
    @TempDir
    File dir;

    @Test
    void dropsRemovedBlocksKeepsOthersAndAppendsAdded() throws Exception {
        File target = new File(dir, "index");
        String current = "P:a\nz:main/a.apk\n\nP:old\nz:main/old.apk\n\n\nP:b\nz:main/b.apk\n";
        write(current, target, filter(List.of("P:new\nz:main/new.apk", " "), Set.of("main/old.apk")));
        assertEquals("P:a\nz:main/a.apk\n\nP:b\nz:main/b.apk\n\nP:new\nz:main/new.apk\n\n",
                Files.readString(target.toPath()));
    }

    @Test
    void leavesTheTargetEmptyWhenEveryBlockIsRemoved() throws Exception {
        File target = new File(dir, "index");
        write("P:old\nz:main/old.apk\n", target, filter(List.of(), Set.of("main/old.apk")));
        assertEquals(0, target.length());
    }

    private static void write(String current, File target, DeltaBasedIndexFilter filter) throws Exception {
        new IncrementalIndexStreamer(new ByteArrayInputStream(current.getBytes(StandardCharsets.UTF_8)), target, filter).write();
    }

    private static DeltaBasedIndexFilter filter(List<String> adds, Set<String> removals) {
        Deque<String> pending = new ArrayDeque<>(adds);
        return new DeltaBasedIndexFilter() {
            public boolean hasNextAddBlock() {
                return !pending.isEmpty();
            }

            public String getNextAddBlock() {
                return pending.poll();
            }

            public boolean hasPendingRemovals() {
                return !removals.isEmpty();
            }

            public boolean shouldRemoveBlock(String line) {
                return line != null && removals.contains(line.substring(2));
            }

            public String getLineIdentifier() {
                return "z:";
            }
        };
    }
}
