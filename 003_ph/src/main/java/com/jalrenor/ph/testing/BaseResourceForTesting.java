/*
 * Fixed BaseResource value for tests: it reports itself as found, never expired or blocked and not
 * an exact query match, and returns the repository key, path and modification time given to the
 * constructor.
 */
package com.jalrenor.ph.testing;

import org.talleto.common.resource.BaseResource;

public class BaseResourceForTesting implements BaseResource {

    private final String repoKey;
    private final String path;
    private final long lastModified;

    public BaseResourceForTesting(String repoKey, String path, long lastModified) {
        this.repoKey = repoKey;
        this.path = path;
        this.lastModified = lastModified;
    }

    @Override
    public boolean isFound() {
        // Constant true, so code that checks isFound treats this resource as present whatever its
        // path.
        return true;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isExactQueryMatch() {
        return false;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }
}
