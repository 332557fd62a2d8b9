/*
 * Mutable PackageViewInfo holding a repository key and path, with Lombok setters and both an empty
 * and a full constructor.
 */
package com.jalrenor.ph.model;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Setter
public class BasePackageViewInfo implements PackageViewInfo {

    private String repoKey;
    private String path;

    @Override
    public String getRepoKey() {
        return this.repoKey;
    }

    @Override
    public String getPath() {
        return this.path;
    }
}
