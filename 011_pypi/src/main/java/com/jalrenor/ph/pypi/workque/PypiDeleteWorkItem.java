/*
 * Queues the deletion of one artifact at a repository path, with nothing added to its parent.
 */
package com.jalrenor.ph.pypi.workque;

import com.jalrenor.ph.acl.model.PackageArtifact;

public class PypiDeleteWorkItem extends PypiArtifactWorkItem {
    public PypiDeleteWorkItem(String repoKey, String path, PackageArtifact artifact) {
        super(repoKey, path, artifact);
    }
}
