/*
 * Collects, per pod name, a set of version strings, merging repeated additions for one name into
 * one set, and renders the whole map as text with one line per pod.
 */
package com.jalrenor.ph.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.NonNull;

public class CocoaPodsCdnRepositoryIndex {

    private final Map<String, Set<String>> packageVersions = new HashMap<>();

    public void addVersions(@NonNull String packName, @NonNull Set<String> versionsToAdd) {
        if (packageVersions.get(packName) == null) {
            // The caller's set itself is stored, not a copy, so later additions for this name call
            // addAll on that same object; it must be mutable and is changed for the caller too.
            packageVersions.put(packName, versionsToAdd);
        } else {
            packageVersions.get(packName).addAll(versionsToAdd);
        }
    }

    @Nullable
    public Set<String> getVersions(String packName) {
        return packageVersions.get(packName);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // packageName/version1/version2/...
        packageVersions.keySet().forEach(packageName -> {
            Set<String> versions = packageVersions.get(packageName);
            result.append(packageName);
            for (String version : versions) {
                result.append("/").append(version);
            }
            result.append("\n");
        });
        // Lines follow HashMap order, not insertion order; e.g. {"A": {"1.0", "2.0"}} gives
        // "A/1.0/2.0". Trim drops the final newline, and an empty map gives an empty string.
        return result.toString().trim();
    }
}
