/*
 * Queues the addition of one artifact at a repository path, with no state beyond its parent's.
 */
package com.jalrenor.ph.pypi.workque;

import com.jalrenor.ph.acl.model.PackageArtifact;

public class PypiAddWorkItem extends PypiArtifactWorkItem {
    public PypiAddWorkItem(String repoKey, String path, PackageArtifact artifact) {
        super(repoKey, path, artifact);
    }
}
