// Stand-in for the host's thread-local cache loader (items of all repositories, up to a limit).
package org.talleto.threadlocal.cache;

import java.util.List;

@FunctionalInterface
public interface SupplierWithLimit<T extends RepositoryNameProvider, Y extends Exception> {
    List<T> apply(long limit) throws Y;
}
