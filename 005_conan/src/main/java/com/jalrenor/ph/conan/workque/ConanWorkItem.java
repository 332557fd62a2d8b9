/*
 * A work item holding a repository key and a path, whose equality and hash come only from
 * getUniqueKey. Subclasses change identity by overriding that key.
 */
package com.jalrenor.ph.conan.workque;

import lombok.Getter;
import lombok.NonNull;

import org.talleto.workqueue.WorkItem;

@Getter
public class ConanWorkItem extends WorkItem {
    private final String repoKey;
    private final String path;

    ConanWorkItem(String repoKey, String path) {
        this.repoKey = repoKey;
        this.path = path;
    }

    @NonNull
    public String getUniqueKey() {
        return String.join("/", repoKey, path);
    }

    /**
     * Any two ConanWorkItem instances with equal keys are equal, even across subclasses.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ConanWorkItem that) {
            return getUniqueKey().equals(that.getUniqueKey());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getUniqueKey().hashCode();
    }
}
