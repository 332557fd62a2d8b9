/*
 * Drives a delta-based index rewrite: it supplies new index blocks to append, one at a time, and
 * decides which existing blocks to drop. A block is dropped when its 'z:' line names an artifact
 * path that is in the delete set. Add blocks are copied into a queue consumed by getNextAddBlock,
 * while the delete set is kept by reference.
 */
package com.jalrenor.ph.alpine.indexer;

import com.jalrenor.ph.index.storage.DeltaBasedIndexFilter;

import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter for an incremental index, this class filters the index in order to group the delete events for the final step.
 *
 */
public class AlpineIndexIncrementalFilter implements DeltaBasedIndexFilter {

    private static final Logger log = LoggerFactory.getLogger(AlpineIndexIncrementalFilter.class);
    /**
     * Prefix of the index line that holds the artifact path, also returned by getLineIdentifier.
     */
    static final String PATH_LINE_IDENTIFIER = "z:";
    private static final Pattern ARTIFACT_PATH = Pattern.compile(PATH_LINE_IDENTIFIER + "(.*)");
    private final LinkedList<String> addEvents = new LinkedList<>();
    private final Set<String> deleteEvents;

    /**
     * @param addEvents All index blocks that should be added to index
     * @param deleteEvents All delete events artifact paths
     */
    public AlpineIndexIncrementalFilter(Set<String> addEvents,
                                         Set<String> deleteEvents) {
        this.addEvents.addAll(addEvents);
        this.deleteEvents = deleteEvents;
    }

    @Override
    public boolean hasNextAddBlock() {
        return !addEvents.isEmpty();
    }

    @Override
    public String getNextAddBlock() {
        String nextBlock = addEvents.pollFirst();
        // Blank blocks are skipped. If only blank ones remain, the last one is trimmed to an empty
        // string, and an empty queue yields null, so callers may receive either.
        while (StringUtils.isBlank(nextBlock) && !addEvents.isEmpty()) {
            nextBlock = addEvents.pollFirst();
        }
        return StringUtils.trim(nextBlock);
    }

    @Override
    public boolean hasPendingRemovals() {
        return !deleteEvents.isEmpty();
    }

    @Override
    public boolean shouldRemoveBlock(@Nullable String line) {
        if (line != null) {
            log.trace("Testing line: {} ", line);
            Matcher artifactPathNameMatcher = ARTIFACT_PATH.matcher(line);
            if (artifactPathNameMatcher.find()) {
                // Group 1 is everything after 'z:', trimmed, so 'z: main/x86_64/foo-1.0-r0.apk '
                // gives 'main/x86_64/foo-1.0-r0.apk'. find() is unanchored, so 'z:' anywhere in
                // the line matches.
                String artifactName = artifactPathNameMatcher.group(1).trim();
                if (deleteEvents.contains(artifactName)) {
                    log.trace("Found delete event in filter for path {}", artifactName);
                    return true;
                }
            } else if (StringUtils.isNotBlank(line)) {
                String warn = "Given line does not contain expected field 'Filename', cannot process it.";
                log.warn(warn);
                if (log.isTraceEnabled()) {
                    log.trace("{} :{}", warn, line);
                }
            }
        }
        return false;
    }

    @Override
    public String getLineIdentifier() {
        return PATH_LINE_IDENTIFIER;
    }
}
