package com.jalrenor.ph.cran.indexer.model;

import lombok.Value;

/**
 * Key of a PACKAGES entry: the package name and the entry's Path field, which may be null.
 */
@Value
public class CranMetadataKey {
    String name;
    String path;
}
