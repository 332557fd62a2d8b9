/*
 * Work item carrying one artifact besides the repository key and path; the artifact plays no part
 * in equality, which compares only the unique key.
 */
package com.jalrenor.ph.pypi.workque;

import com.jalrenor.ph.acl.model.PackageArtifact;

import lombok.Getter;

public class PypiArtifactWorkItem extends PypiWorkItem {
    @Getter
    private final PackageArtifact artifact;

    protected PypiArtifactWorkItem(String repoKey, String path, PackageArtifact artifact) {
        super(repoKey, path);
        this.artifact = artifact;
    }
}
