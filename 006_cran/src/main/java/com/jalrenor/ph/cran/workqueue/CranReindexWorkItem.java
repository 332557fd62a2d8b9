package com.jalrenor.ph.cran.workqueue;

import javax.annotation.Nonnull;

public class CranReindexWorkItem extends CranWorkItem {

    public CranReindexWorkItem(String repoKey, String path) {
        super(repoKey, path);
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        // Keyed per file rather than per PACKAGES location
        return getRepoKey() + "/" + getPath();
    }
}
