/*
 * Package metadata work item that also holds a list of artifacts beside the single artifact passed
 * to the parent.
 */
package com.jalrenor.ph.pypi.workque.package_items;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.List;

import lombok.Getter;

@Getter
public class PypiReindexPackageMetadataWorkItem extends PypiPackageMetadataWorkItem {
  private List<PackageArtifact> artifacts;

  public PypiReindexPackageMetadataWorkItem(String repoKey, String path, PackageArtifact packageArtifact, String packageName,
                                            List<PackageArtifact> artifacts) {
    super(repoKey, path, packageArtifact, packageName);
    // Keeps the caller's list reference as is; the list plays no part in the inherited unique key.
    this.artifacts = artifacts;
  }
}
