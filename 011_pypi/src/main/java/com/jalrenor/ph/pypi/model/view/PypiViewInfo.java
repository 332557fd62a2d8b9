/*
 * Builds a read-only view of a PyPI package's metadata. The constructor copies the obsoletes,
 * provides, requires and classifier lists straight from the given metadata and wraps the same
 * metadata in a PypiPkgInfo, and the generated getters expose them all.
 */
package com.jalrenor.ph.pypi.model.view;

import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.pypi.model.PypiMetadata;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class PypiViewInfo extends BasePackageViewInfo {

    private final PypiPkgInfo pypiPkgInfo;
    @Nullable
    private final List<String> categories;
    @Nullable
    private final List<String> requires;
    @Nullable
    private final List<String> provides;
    @Nullable
    private final List<String> obsoletes;

    public PypiViewInfo(@NonNull PypiMetadata metadata) {
        super(null, null);
        obsoletes = metadata.getObsoletes();
        provides = metadata.getProvides();
        requires = metadata.getRequires();
        // The classifier list is exposed under the name categories; like the other three lists it
        // may be null, as the field annotations allow.
        categories = metadata.getClassifiers();
        this.pypiPkgInfo = new PypiPkgInfo(metadata);
    }
}
