/*
 * Path and property rules for YUM repositories, consumed by the generic package layer. Repository
 * metadata index files and key files count as expirable. Repodata and temporary paths count as
 * locally generated, as does a fixed set of rpm.metadata properties. No path is treated as a
 * package artifact, view info is null, and the component id map is empty.
 */
package com.jalrenor.ph.rpm.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.rpm.constant.RpmConstants;
import com.jalrenor.ph.util.PathUtils;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.talleto.common.repo.PackageType;
import org.jetbrains.annotations.NotNull;

public class RpmSpecification implements PackageSpecification {

    /**
     * Filled lazily by getLocallyGeneratedPropertySet on first use, and immutable once built
     * because it comes from Set.of.
     */
    private Set<String> locallyGenerateProperties;

    public PackageType getPackageType() {
        return PackageType.YUM;
    }

    public boolean isPackageArtifact(String path) {
        return false;
    }

    public PackageViewInfo getPackageViewInfo(String repoKey, String packagePath) throws PackageException {
        return null;
    }

    public Map<String, String> getPackageComponentId(String repoKey, String packagePath) throws PackageException {
        return Map.of();
    }

    /**
     * For example, "x/repodata/repomd.xml" is expirable by its suffix, and any path whose
     * extension is in RpmConstants.KEYS is expirable too. repoKey plays no part.
     */
    public boolean isExpirable(String repoKey, @NotNull String path) {
        return path.endsWith("repodata/repomd.xml") || isKey(path);
    }

    public boolean isLocalGenerated(@NotNull String path) {
        return isRepoDataPath(path) || isLocalGeneratedPatternMatches(path);
    }

    public boolean isLocallyGeneratedProperty(@NotNull String propertyKey) {
        return getLocallyGeneratedPropertySet().contains(propertyKey);
    }

    private Set<String> getLocallyGeneratedPropertySet() {
        if (locallyGenerateProperties == null) {
            locallyGenerateProperties = Set.of("rpm.metadata.name", "rpm.metadata.arch", "rpm.metadata.version",
                    "rpm.metadata.license", "rpm.metadata.release", "rpm.metadata.epoch", "rpm.metadata.group",
                    "rpm.metadata.vendor", "rpm.metadata.summary");
        }
        return locallyGenerateProperties;
    }

    public static boolean isRepoDataPath(String path) {
        return RpmConstants.REPODATA_PATTERN.matcher(path).matches();
    }

    /**
     * A null extension from PathUtils.getExtension yields false through the Optional instead of
     * failing in contains.
     */
    public boolean isKey(String path) {
        return Optional.ofNullable(
                        PathUtils.getExtension(
                                path))
                .map(RpmConstants.KEYS::contains).orElse(false);
    }

    boolean isLocalGeneratedPatternMatches(@Nonnull String path) {
        return RpmConstants.TMP_PATTERN.matcher(path).matches();
    }

}
