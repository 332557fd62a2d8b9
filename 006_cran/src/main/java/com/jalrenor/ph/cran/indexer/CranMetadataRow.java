/*
 * Wraps a CranMetadata as a PackageMetadataRow whose identifier is the package version.
 */
package com.jalrenor.ph.cran.indexer;

import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class CranMetadataRow implements PackageMetadataRow {

    private final CranMetadata cranMetadata;

    /**
     * Only this version string takes part in equals and hashCode, so rows for different packages
     * that share a version compare equal.
     */
    @EqualsAndHashCode.Include
    public String getPackageIdentifier() {
        return cranMetadata.getVersion();
    }
}
