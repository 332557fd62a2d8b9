/*
 * Holds releases keyed by version, sorted by SwiftVersionComparator, and filters out any release
 * that carries a problem.
 */
package com.jalrenor.ph.swift.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalrenor.ph.swift.utils.SwiftVersionComparator;

import java.util.Map;
import java.util.TreeMap;

import lombok.Data;

@Data
public class SwiftPackagesList {
    private Map<String, SwiftRelease> releases = new TreeMap<>(SwiftVersionComparator.SWIFT_VERSION_COMPARATOR);

    @JsonIgnore
    public Map<String, SwiftRelease> getValidReleases() {
        // Builds a fresh sorted map on each call, so edits to the result leave releases untouched;
        // a null releases map gives an empty result.
        Map<String, SwiftRelease> res = new TreeMap<>(SwiftVersionComparator.SWIFT_VERSION_COMPARATOR);
        if (releases != null) {
            releases.entrySet().stream().filter(entry -> entry.getValue().isValid())
                    .forEach(entry -> res.put(entry.getKey(), entry.getValue()));
        }

        return res;
    }
}
