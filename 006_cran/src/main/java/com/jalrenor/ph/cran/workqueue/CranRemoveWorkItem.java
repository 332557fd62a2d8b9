package com.jalrenor.ph.cran.workqueue;

import lombok.Getter;

/**
 * Removes a package from its PACKAGES index by the cran.name, cran.version and cran.path (may be
 * null) properties the removed file carried.
 */
@Getter
public class CranRemoveWorkItem extends CranWorkItem {
    private final String name;
    private final String version;
    private final String cranPath;

    public CranRemoveWorkItem(String repoKey, String path, String name, String version, String cranPath) {
        super(repoKey, path);
        this.name = name;
        this.version = version;
        this.cranPath = cranPath;
    }
}
