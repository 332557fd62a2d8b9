/*
 * Supplies conflict guards for the package handler. Named guards come straight from a
 * ConflictsGuardProvider, while a JVM-local guard is built on each call with a timeout read from
 * configuration properties.
 */
package com.jalrenor.ph.service;

import org.apache.commons.lang3.ObjectUtils;
import org.talleto.common.guard.ConflictsGuardProvider;
import org.talleto.confprop.ConfProps;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.common.concurrency.JvmConflictsGuard;

/**
 * Default impl of {@link PackageHandlerConflictsGuardService}
 */
public class PackageHandlerConflictsGuardServiceImpl implements PackageHandlerConflictsGuardService {

    private final ConflictsGuardProvider<String> conflictsGuardProvider;
    private final ConfProps confProps;

    /**
     * The JVM guard's timeout is read from this Hazelcast lock lease-time property.
     */
    protected static final String JVM_LOCK_TIMEOUT = "hazelcast.max.lock.lease.time.minutes";

    public PackageHandlerConflictsGuardServiceImpl(ConflictsGuardProvider<String> conflictsGuardProvider, ConfProps confProps) {
        this.conflictsGuardProvider = conflictsGuardProvider;
        this.confProps = confProps;
    }

    @Override
    public ConflictsGuard<String> getConflictsGuard(String mapName) {
        return this.conflictsGuardProvider.getConflictsGuard(mapName);
    }

    public JvmConflictsGuard<String> getJvmConflictsGuard() {
        // Each call constructs a new JvmConflictsGuard, so separate calls get separate instances.
        // The timeout falls back to 30 in two ways: as the lookup's default, and through
        // defaultIfNull when the lookup returns null.
        return new JvmConflictsGuard<>(ObjectUtils.defaultIfNull(confProps.getLongValue(JVM_LOCK_TIMEOUT, 30L), 30L));
    }
}
