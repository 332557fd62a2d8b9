/*
 * Same shape as DeleteCommand, but supplies BitMaskUtils.markYanked as the mask function, so only
 * the yank marking differs for the named index and key.
 */
package com.jalrenor.ph.index.command;

import com.jalrenor.ph.util.BitMaskUtils;

/**
 * Set yanked bit command
 */
public class YankCommand extends  ModifyIndexCommand {

    /**
     * Create YankCommand
     *
     * @param indexName     index name to mark key/value as yanked
     * @param keysToYank    key to mark as yanked
     */
    public YankCommand(String indexName, String keysToYank) {
        super(indexName, keysToYank, BitMaskUtils::markYanked);
    }
}
