/*
 * Base work item for a repository and path; its equality and hash use getUniqueKey alone.
 */
package com.jalrenor.ph.pypi.workque;

import lombok.Getter;
import lombok.NonNull;

import org.talleto.workqueue.WorkItem;

public class PypiWorkItem extends WorkItem {
    @Getter
    private final String repoKey;
    @Getter
    private final String path;

    PypiWorkItem(String repoKey, String path) {
        this.repoKey = repoKey;
        this.path = path;
    }

    @NonNull
    public String getUniqueKey() {
        return repoKey;
    }

    /**
     * Final, so every subclass compares by unique key alone: an add item and a delete item for
     * repository r, at paths a and b, are equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof PypiWorkItem that) {
            return this.getUniqueKey().equals(that.getUniqueKey());
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.getUniqueKey().hashCode();
    }
}
