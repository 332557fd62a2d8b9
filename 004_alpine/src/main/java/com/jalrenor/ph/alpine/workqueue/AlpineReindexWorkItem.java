package com.jalrenor.ph.alpine.workqueue;

import javax.annotation.Nonnull;

/**
 * Work item for reindexing a path; its unique key uses the path itself rather than the index path.
 */
public class AlpineReindexWorkItem extends AlpineWorkItem {

    public AlpineReindexWorkItem(String repoKey, String path) {
        super(repoKey, path);
    }

    /**
     * Keyed on the raw path, so a reindex is not grouped with add or delete items under the index
     * key.
     */
    @Override
    @Nonnull
    public String getUniqueKey() {
        return getRepoKey() + "/" + getPath();
    }
}
