// Stand-in for the maker's conflicts guard interface: an exclusive lock per key.
package org.jfrog.common.concurrency;

import java.util.concurrent.TimeUnit;

public interface ConflictsGuard<K> {
    boolean tryToLock(K key, long timeout, TimeUnit unit) throws InterruptedException;

    void unlock(K key);
}
