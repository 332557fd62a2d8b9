package com.jalrenor.ph.alpine.workqueue;

import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.util.PathUtils;

import java.beans.ConstructorProperties;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.talleto.workqueue.WorkItem;

@Getter
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"repoKey", "path"})))
public abstract class AlpineWorkItem extends WorkItem {
    private final String repoKey;
    private final String path;

    /**
     * Calculate unique key for a work item based on "repo key" and "touched path".
     *
     * @return Unique key for queueing (string)
     */
    @Nonnull
    public String getUniqueKey() {
        // Add and delete items for any path resolving to the same compressed index share one key.
        return String.join(PathUtils.PATH_SEPARATOR, repoKey, AlpineIndexUtils.getCompressedApkIndexPath(path));
    }

    // Items of different concrete classes are never equal, even for the same repo key and path
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class check makes an add and a delete for the same repo and path unequal.
        if (o instanceof AlpineWorkItem that) {
            return Objects.equals(getRepoKey(), that.getRepoKey()) && Objects.equals(getPath(), that.getPath())
                    && Objects.equals(getClass(), o.getClass());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Includes the class so hashing stays consistent with equals; final keeps subclasses from
        // breaking that.
        return Objects.hash(getRepoKey(), getPath(), getClass());
    }
}
