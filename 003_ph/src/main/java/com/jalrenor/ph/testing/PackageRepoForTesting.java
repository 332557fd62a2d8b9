/*
 * A PackageRepo whose identity and type flags are fixed at construction and whose file contents
 * are read from a DataSimulator under the repo's key.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;

import java.io.InputStream;
import java.util.Objects;

import javax.annotation.Nullable;

public class PackageRepoForTesting implements PackageRepo {
    private final DataSimulator simulator;
    private final String repoKey;
    private final boolean remote;
    private final boolean local;
    private final boolean prioritized;
    private final String baseUrl;

    public PackageRepoForTesting(DataSimulator simulator, String repoKey, boolean remote, boolean local) {
        // Defaults to a repo without priority resolution and with a null base URL.
        this(simulator, repoKey, remote, local, false, null);
    }

    public PackageRepoForTesting(DataSimulator simulator, String repoKey, boolean remote, boolean local,
                                 boolean prioritized, @Nullable String baseUrl) {
        this.simulator = simulator;
        this.repoKey = repoKey;
        this.remote = remote;
        this.local = local;
        this.prioritized = prioritized;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getKey() {
        return repoKey;
    }

    @Override
    public boolean isRemote() {
        return remote;
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    @Override
    public boolean isVirtual() {
        // Derived from the two flags: a repo built with remote and local both false is virtual,
        // while one with both true is neither virtual nor excluded from the local and remote
        // checks.
        return !isLocal() && !isRemote();
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public InputStream getFileContent(String path) {
        // Looks up the simulator's entry for this repo key and path and returns that entry's
        // stream.
        return simulator.getArtifact(repoKey, path).getStream();
    }

    @Override
    public boolean isPriorityResolution() {
        return prioritized;
    }

    @Override
    public boolean isCache() {
        // Every repo built by this class reports that it is not a cache.
        return false;
    }

    /**
     * Equality and hashCode use only repoKey, so two instances with the same key but different
     * flags, priority or base URL are treated as the same repo in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageRepoForTesting that = (PackageRepoForTesting) o;
        return Objects.equals(repoKey, that.repoKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey);
    }
}
