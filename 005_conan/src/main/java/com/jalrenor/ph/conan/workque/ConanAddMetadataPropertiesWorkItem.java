/*
 * A Conan work item whose key is the repository plus the recipe revision folder, so files under
 * one revision share a key.
 */
package com.jalrenor.ph.conan.workque;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.conan.util.ConanPathUtils;

import lombok.NonNull;

public class ConanAddMetadataPropertiesWorkItem extends ConanWorkItem {
    private final String pathToRRevision;

    public ConanAddMetadataPropertiesWorkItem(String repoKey, String path) throws PackageException {
        super(repoKey, path);
        // For "_/zlib/1.2.13/_/0/export/conanfile.py" this yields "_/zlib/1.2.13/_/0". It throws
        // PackageException if the path has fewer than five slashes.
        pathToRRevision = ConanPathUtils.getRecipeAndInfoCommonRevision(path);
    }

    @Override
    @NonNull
    public String getUniqueKey() {
        return String.join("/", getRepoKey(), pathToRRevision);
    }
}
