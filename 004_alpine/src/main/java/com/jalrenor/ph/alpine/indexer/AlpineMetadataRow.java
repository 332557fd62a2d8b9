/*
 * Wraps one Alpine index entry as a generic package metadata row whose package identifier is the
 * entry's version.
 */
package com.jalrenor.ph.alpine.indexer;

import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.alpine.model.AlpineIndexEntry;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@AllArgsConstructor
public class AlpineMetadataRow implements PackageMetadataRow {

    private final AlpineIndexEntry alpineMetadata;

    public String getPackageIdentifier() {
        return alpineMetadata.getVersion();
    }
}
