/*
 * Queued delete of a package artifact; never equal to an add item for the same repo key and path,
 * since equality compares classes.
 */
package com.jalrenor.ph.alpine.workqueue;

import com.jalrenor.ph.acl.model.PackageArtifact;

import lombok.Getter;

@Getter
public class AlpineDeleteWorkItem extends AlpineWorkItem {
    private final PackageArtifact artifact;

    public AlpineDeleteWorkItem(String repoKey, String path, PackageArtifact artifact) {
        super(repoKey, path);
        this.artifact = artifact;
    }
}
