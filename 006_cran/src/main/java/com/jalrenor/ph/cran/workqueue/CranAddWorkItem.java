package com.jalrenor.ph.cran.workqueue;

import com.jalrenor.ph.acl.model.PackageArtifact;

import lombok.Getter;

/**
 * Adds a package to its PACKAGES index. The artifact is not part of equals or hashCode.
 */
@Getter
public class CranAddWorkItem extends CranWorkItem {
    private final PackageArtifact artifact;

    public CranAddWorkItem(String repoKey, String path, PackageArtifact artifact) {
        super(repoKey, path);
        this.artifact = artifact;
    }
}
