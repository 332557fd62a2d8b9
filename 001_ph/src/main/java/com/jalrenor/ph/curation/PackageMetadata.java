/*
 * Bounds the type parameter of PackageVersionCurationController and declares no methods.
 */
package com.jalrenor.ph.curation;

public interface PackageMetadata {

    // interface is empty on purpose: marker for curated metadata models
}
