/*
 * Holds the sorted set of package strings that is stored as a repository's packages index JSON.
 */
package com.jalrenor.ph.conan.indexer.packagesindex;

import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConanPackagesIndex {
    private SortedSet<String> packages;
}
