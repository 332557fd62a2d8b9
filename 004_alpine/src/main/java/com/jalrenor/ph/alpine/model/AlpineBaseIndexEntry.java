package com.jalrenor.ph.alpine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents a basic Alpine index entry with a file path and its corresponding SHA-1 hash.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AlpineBaseIndexEntry {
    /**
     * The minimal view of an index entry. Only the path is used when matching existing entries for
     * removal.
     */
    protected String artifactPath;
    protected String apkSha1;
}
