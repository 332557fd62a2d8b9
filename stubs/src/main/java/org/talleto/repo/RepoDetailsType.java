// Stand-in for the host's repository class used to group configuration changes.
package org.talleto.repo;

public enum RepoDetailsType {
    LOCAL, REMOTE, VIRTUAL, FEDERATED
}
