/*
 * Read-only view of a package's repository key and path.
 */
package com.jalrenor.ph.model;

public interface PackageViewInfo {
    String getRepoKey();

    String getPath();
}
