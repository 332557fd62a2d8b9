// Stand-in for the host's interface of cached items that name their repository.
package org.talleto.threadlocal.cache;

public interface RepositoryNameProvider {
    String getRepo();
}
