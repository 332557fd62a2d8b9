/*
 * Feeds a merge with lines to insert through the hasNextAddBlock/getNextAddBlock pair, and decides
 * which existing lines to drop.
 */
package com.jalrenor.ph.index.storage;

import jakarta.annotation.Nullable;

/**
 * Interface for handling blocks of the insertions and deletions when performing a merge operation.
 * <p>
 * In the GIT index an addition block is represented in a file as:
 *   <p>
 *   some-prefix0
 *   some-prefix1
 *   some-prefix2
 *   ...
 *
 * and the deletion block:
 *   <p>
 *   1b90b7a71bd9604fff89d96c0265f87c8fc1c4eb
 *   e6d4fd9dadec2fd3101de6f48d6e7ce44fa90a8f
 *   576e9703cda94ee8fa74ff2f57c0057c0855f584
 */
public interface DeltaBasedIndexFilter {

    boolean hasNextAddBlock();

    String getNextAddBlock();

    boolean hasPendingRemovals();

    /**
     * Accepts null, so an implementation must answer for a missing block without throwing.
     */
    boolean shouldRemoveBlock(@Nullable String block);

    String getLineIdentifier();
}
