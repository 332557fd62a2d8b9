/*
 * A mutable bean wrapping a set of package identifier strings, with Lombok accessors and equality.
 */
package com.jalrenor.ph.swift.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SwiftPackageIdentifiers {
    private Set<String> identifiers;
}
