/*
 * Pairs a mutable set of metadata rows with a priority flag fixed at construction; the merger's
 * toInputStream receives these sets keyed by package name.
 */
package com.jalrenor.ph.virtual;

import java.util.HashSet;
import java.util.Set;

public class PackageMetadataVersionsSet<T extends PackageMetadataRow> {

    private final Set<T> versions = new HashSet<>();
    private final boolean isPriorities;

    public PackageMetadataVersionsSet(boolean isPriorities) {
        this.isPriorities = isPriorities;
    }

    /**
     * Returns the live set, not a copy, so callers fill it directly; rows that are equal collapse
     * into one.
     */
    public Set<T> getVersions() {
        return versions;
    }

    public boolean isPriorities() {
        return isPriorities;
    }
}
