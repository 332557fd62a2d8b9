/*
 * Hands out concurrency guards keyed by strings: one per virtual repository key, and one shared
 * across the whole JVM.
 */
package com.jalrenor.ph.service;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.common.concurrency.JvmConflictsGuard;

public interface PackageHandlerConflictsGuardService {

    // Get conflicts guard for the given key
    ConflictsGuard<String> getConflictsGuard(String virtualRepoKey);

    // Get JVM-wide conflicts guard
    JvmConflictsGuard<String> getJvmConflictsGuard();
}
