// Stand-in for the host's thread-local cache fallback (direct lookup when no cache is open).
package org.talleto.threadlocal.cache;

import java.util.List;

@FunctionalInterface
public interface FallbackSupplier<T extends RepositoryNameProvider, Y extends Exception> {
    List<T> get() throws Y;
}
