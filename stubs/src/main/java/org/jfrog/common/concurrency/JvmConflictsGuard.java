// Stand-in for the maker's in-JVM conflicts guard: re-entrant per-key locks; a lock held past the lease is free.
package org.jfrog.common.concurrency;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class JvmConflictsGuard<K> implements ConflictsGuard<K> {
    private final long leaseNanos;
    private final Map<K, Holder> holders = new HashMap<>();

    public JvmConflictsGuard(long leaseTimeMinutes) {
        this.leaseNanos = TimeUnit.MINUTES.toNanos(leaseTimeMinutes);
    }

    @Override
    public synchronized boolean tryToLock(K key, long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        Thread me = Thread.currentThread();
        while (true) {
            Holder holder = holders.get(key);
            long now = System.nanoTime();
            if (holder == null || (holder.owner != me && leaseNanos > 0 && now - holder.since >= leaseNanos)) {
                holder = new Holder(me, now);
                holders.put(key, holder);
            }
            if (holder.owner == me) {
                holder.count++;
                return true;
            }
            long wait = deadline - now;
            if (wait <= 0) {
                return false;
            }
            if (leaseNanos > 0) {
                wait = Math.min(wait, holder.since + leaseNanos - now);
            }
            TimeUnit.NANOSECONDS.timedWait(this, Math.max(wait, 1));
        }
    }

    @Override
    public synchronized void unlock(K key) {
        Holder holder = holders.get(key);
        if (holder == null || holder.owner != Thread.currentThread()) {
            throw new IllegalMonitorStateException("Lock on " + key + " is not held by the current thread");
        }
        if (--holder.count == 0) {
            holders.remove(key);
            notifyAll();
        }
    }

    private static final class Holder {
        private final Thread owner;
        private final long since;
        private int count;

        private Holder(Thread owner, long since) {
            this.owner = owner;
            this.since = since;
        }
    }
}
