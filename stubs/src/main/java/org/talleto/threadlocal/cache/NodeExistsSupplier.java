// Stand-in for the host's thread-local cache existence fallback.
package org.talleto.threadlocal.cache;

@FunctionalInterface
public interface NodeExistsSupplier<Y extends Exception> {
    boolean exists() throws Y;
}
