/*
 * Adds no state or behaviour to the package metadata work item; only its type sets it apart from
 * sibling items.
 */
package com.jalrenor.ph.pypi.workque.package_items;

import com.jalrenor.ph.acl.model.PackageArtifact;

public class PypiAddPackageMetadataWorkItem extends PypiPackageMetadataWorkItem {
  public PypiAddPackageMetadataWorkItem(String repoKey, String path, PackageArtifact packageArtifact, String packageName) {
    super(repoKey, path, packageArtifact, packageName);
  }
}
