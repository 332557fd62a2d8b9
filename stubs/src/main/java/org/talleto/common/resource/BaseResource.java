// Stand-in for the host's resource answer interface (an item found, or not, in a repository).
package org.talleto.common.resource;

public interface BaseResource {
    String getRepoKey();

    String getPath();

    boolean isFound();

    boolean isExpired();

    boolean isBlocked();

    default long getLastModified() {
        return 0;
    }

    default boolean isExactQueryMatch() {
        return false;
    }
}
