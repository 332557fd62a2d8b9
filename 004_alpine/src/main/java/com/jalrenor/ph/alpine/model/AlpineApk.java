package com.jalrenor.ph.alpine.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class AlpineApk {

    // Equality is defined by the index entry only; size and properties flag are ignored
    @EqualsAndHashCode.Include
    private AlpineBaseIndexEntry alpineBaseIndexEntry;
    private long size;
    private boolean hasProperties;

    public AlpineApk(String artifactPath, String apkSha1, long size, boolean hasProperties) {
        this.alpineBaseIndexEntry = new AlpineBaseIndexEntry(artifactPath, apkSha1);
        this.size = size;
        this.hasProperties = hasProperties;
    }
}
