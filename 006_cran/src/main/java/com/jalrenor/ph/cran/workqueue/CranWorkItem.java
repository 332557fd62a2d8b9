/*
 * Carries a repository key and file path through a work queue and derives the item's deduplication
 * key from them. By default that key is the directory's PACKAGES file, so files in one directory
 * share it.
 */
package com.jalrenor.ph.cran.workqueue;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.talleto.workqueue.WorkItem;

public abstract class CranWorkItem extends WorkItem {

    private final String path;
    private final String repoKey;

    CranWorkItem(String repoKey, String path) {
        this.repoKey = repoKey;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getRepoKey() {
        return repoKey;
    }

    @Nonnull
    public String getUniqueKey() {
        return getPathPackagesLocation();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CranWorkItem that)) return false;
        // The class check keeps items of different subclasses with equal fields apart.
        return Objects.equals(getRepoKey(), that.getRepoKey()) &&
                Objects.equals(getPath(), that.getPath()) &&
                Objects.equals(getClass(), o.getClass());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRepoKey(), getPath(), getClass());
    }

    private String getPathPackagesLocation() {
        // The dot in ".temp/" is a regex wildcard; "src/contrib/.temp/a.tar.gz" in repo "r" gives
        // "r/src/contrib/PACKAGES". A path without a slash makes substring throw.
        String pkg = this.path.replaceFirst(".temp/", "");
        int nameIdx = pkg.lastIndexOf("/");
        return String.join("/", this.repoKey, pkg.substring(0, nameIdx), "PACKAGES");
    }

}
