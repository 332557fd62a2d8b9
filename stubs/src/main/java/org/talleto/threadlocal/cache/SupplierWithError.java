// Stand-in for the host's thread-local cache supplier that may throw.
package org.talleto.threadlocal.cache;

@FunctionalInterface
public interface SupplierWithError<T, Y extends Exception> {
    T get() throws Y;
}
