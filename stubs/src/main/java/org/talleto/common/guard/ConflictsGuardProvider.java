// Stand-in for the host's provider of named conflicts guards (the same name gives the same guard).
package org.talleto.common.guard;

import org.jfrog.common.concurrency.ConflictsGuard;

public interface ConflictsGuardProvider<K> {
    ConflictsGuard<K> getConflictsGuard(String mapName);
}
