/*
 * Work item for reindexing a repository, carrying a list of artifacts together with the key and
 * path.
 */
package com.jalrenor.ph.pypi.workque;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;

public class PypiReindexWorkItem extends PypiWorkItem {
    @Getter
    private List<PackageArtifact> artifacts;

    public PypiReindexWorkItem(String repoKey, String path, List<PackageArtifact> artifacts) {
        super(repoKey, path);
        this.artifacts = artifacts;
    }

    /**
     * Returns only the repository key, so any two reindex items for one repository are equal.
     */
    @Override
    @NonNull
    public String getUniqueKey() {
        return getRepoKey();
    }
}
