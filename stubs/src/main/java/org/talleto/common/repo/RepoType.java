// Stand-in for the host's repository kind enum (local, remote, virtual).
package org.talleto.common.repo;

public enum RepoType {
    LOCAL, REMOTE, VIRTUAL;

    public boolean isLocal() {
        return this == LOCAL;
    }

    public boolean isRemote() {
        return this == REMOTE;
    }

    public boolean isVirtual() {
        return this == VIRTUAL;
    }
}
