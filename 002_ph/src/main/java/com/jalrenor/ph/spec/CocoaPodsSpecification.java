/*
 * Describes the CocoaPods package type to the generic package-handling code: which stored paths
 * count as cached or generated data and which count as pod archives. Anything under the `.pod`
 * prefix, where the utility class builds its CDN cache paths, is treated as both expirable and
 * locally generated.
 */
package com.jalrenor.ph.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.util.CocoaPodsUtils;

import java.util.Map;

import org.talleto.common.repo.PackageType;
import org.jetbrains.annotations.NotNull;

public class CocoaPodsSpecification implements PackageSpecification {
    @Override
    public PackageType getPackageType() {
        return PackageType.COCOAPODS;
    }

    @Override
    public boolean isExpirable(String repoKey, @NotNull String path) {
        // Only cache entries under `.pod`, such as `.pod/cdn/cocoapods_version.yml`, may expire;
        // uploaded archives elsewhere never do.
        return path.startsWith(".pod");
    }

    @Override
    public boolean isLocalGenerated(@NotNull String path) {
        return path.startsWith(".pod");
    }

    @Override
    public boolean isPackageArtifact(String path) {
        // Delegates to the archive-suffix rule, so `.tar.gz` and `.tgz` files count as artifacts,
        // except the `.specs` master tarballs.
        return CocoaPodsUtils.isPodFile(path);
    }

    @Override
    public PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException {
        return null;
    }

    @Override
    public Map<String, String> getPackageComponentId(String repoKey, String path) throws PackageException {
        return null;
    }

}
