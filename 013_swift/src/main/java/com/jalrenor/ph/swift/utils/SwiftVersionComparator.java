/*
 * Orders version strings by semantic-version precedence, parsing each with Version.valueOf, so a
 * string that is not a semantic version makes the comparison throw.
 */
package com.jalrenor.ph.swift.utils;

import com.github.zafarkhaja.semver.Version;

import java.util.Comparator;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SwiftVersionComparator {
    public static final Comparator<String> SWIFT_VERSION_COMPARATOR = Comparator.comparing(Version::valueOf);
}
