/*
 * Presets ModifyIndexCommand with BitMaskUtils.markDeleted as the function applied to the mask
 * byte of the given key in the named index.
 */
package com.jalrenor.ph.index.command;

import com.jalrenor.ph.util.BitMaskUtils;

/**
 * Sets delete bit
 */
public class DeleteCommand extends ModifyIndexCommand {

    /**
     * Create DeleteCommand
     *
     * @param indexName     index name to mark key/value as delete
     * @param keysToDelete  key to mark as deleted
     */
    public DeleteCommand(String indexName, String keysToDelete) {
        super(indexName, keysToDelete, BitMaskUtils::markDeleted);
    }
}
