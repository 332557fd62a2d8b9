package com.jalrenor.ph.index.stream;

import com.jalrenor.ph.index.storage.DeltaBasedIndexFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites a text index made of blocks separated by blank lines into a target file: the blocks of
 * the current index whose identifier line the filter removes are dropped, the others are copied, and
 * the filter's add blocks are appended. Every written block is followed by a blank line; when no
 * block remains the target stays empty.
 */
@Slf4j
public class IncrementalIndexStreamer {
    private final InputStream currentIndex;
    private final File target;
    private final DeltaBasedIndexFilter filter;

    public IncrementalIndexStreamer(InputStream currentIndex, File target, DeltaBasedIndexFilter filter) {
        this.currentIndex = currentIndex;
        this.target = target;
        this.filter = filter;
    }

    public void write() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(currentIndex, StandardCharsets.UTF_8));
             Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            List<String> block = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    writeBlock(writer, block);
                    block.clear();
                } else {
                    block.add(line);
                }
            }
            writeBlock(writer, block);
            while (filter.hasNextAddBlock()) {
                String addBlock = filter.getNextAddBlock();
                if (StringUtils.isNotBlank(addBlock)) {
                    writer.write(addBlock.strip());
                    writer.write("\n\n");
                }
            }
        }
    }

    private void writeBlock(Writer writer, List<String> block) throws IOException {
        if (block.isEmpty()) {
            return;
        }
        boolean removed = filter.hasPendingRemovals() && block.stream()
                .filter(l -> l.startsWith(filter.getLineIdentifier()))
                .anyMatch(filter::shouldRemoveBlock);
        if (removed) {
            log.trace("Removing index block {}", block);
            return;
        }
        writer.write(String.join("\n", block));
        writer.write("\n\n");
    }
}
