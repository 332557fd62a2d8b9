package com.jalrenor.ph.virtual;

public interface PackageMetadataRow {

    /**
     * A unique identifier of the row.
     */
    String getPackageIdentifier();

    /**
     * Rows are kept in a HashSet, so equality and hash code decide which rows count as duplicates.
     */
    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();
}
