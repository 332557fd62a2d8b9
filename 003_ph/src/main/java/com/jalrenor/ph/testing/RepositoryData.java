/*
 * Holds a repository key and its remote and local flags, with Lombok-generated getters and a
 * package-private constructor.
 */
package com.jalrenor.ph.testing;

import lombok.Getter;

@Getter
public class RepositoryData {
    private final String repoKey;
    private final boolean remote;
    private final boolean local;

    RepositoryData(String repoKey, boolean remote, boolean local) {
        this.repoKey = repoKey;
        this.remote = remote;
        this.local = local;
    }
}
