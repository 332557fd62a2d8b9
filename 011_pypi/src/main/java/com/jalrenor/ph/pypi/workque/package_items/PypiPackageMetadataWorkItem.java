/*
 * Work item for one package's metadata: it adds a package name to the base artifact work item and
 * keys the item by repository and package.
 */
package com.jalrenor.ph.pypi.workque.package_items;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.workque.PypiArtifactWorkItem;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class PypiPackageMetadataWorkItem extends PypiArtifactWorkItem {
  private final String packageName;

  public PypiPackageMetadataWorkItem(String repoKey, String path, PackageArtifact packageArtifact, String packageName) {
    super(repoKey, path, packageArtifact);
    this.packageName = packageName;
  }

  @Override
  @NonNull
  public String getUniqueKey() {
    // Path and artifact are left out of the key, so items for different files of one package in a
    // repository share it.
    return getRepoKey() + packageName;
  }
}
