/*
 * Answers, per package type, which kinds of reindex apply by testing membership in four fixed
 * EnumSets: one each for local, remote and virtual repositories, and one for partial reindex.
 * Every type in the remote, virtual and partial sets also appears in the local set.
 */
package com.jalrenor.ph.index;

import java.util.EnumSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.common.repo.PackageType;

import static org.talleto.common.repo.PackageType.*;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ReindexUtils {

    private static final Set<PackageType> LOCAL_REPO_REINDEX = EnumSet.of(GEMS, NPM, BOWER, COCOAPODS, NUGET, DEBIAN,
            OPKG, YUM, PYPI, COMPOSER, CHEF, PUPPET, HELM, CRAN, CONDA, CONAN, ALPINE, CARGO, PUB, TERRAFORM, SWIFT,
            ANSIBLE, HEX, NIX, LUAROCKS, SKILLS);

    private static final Set<PackageType> REMOTE_REPO_REINDEX = EnumSet.of(BOWER, NUGET, CARGO);

    private static final Set<PackageType> VIRTUAL_REPO_REINDEX = EnumSet.of(GEMS, BOWER, NUGET, DEBIAN);

    private static final Set<PackageType> SUPPORT_PARTIAL_REINDEX = EnumSet.of(NPM, HELM, SWIFT, PUB, PYPI, NIX, LUAROCKS,
            SKILLS);

    /**
     * A null type yields false, because EnumSet.contains returns false for null; the other three
     * checks behave the same way.
     */
    public static boolean hasLocalReindex(PackageType packageType) {
        return LOCAL_REPO_REINDEX.contains(packageType);
    }

    public static boolean hasRemoteReindex(PackageType packageType) {
        return REMOTE_REPO_REINDEX.contains(packageType);
    }

    public static boolean hasVirtualReindex(PackageType packageType) {
        return VIRTUAL_REPO_REINDEX.contains(packageType);
    }

    public static boolean hasPartialReindex(PackageType packageType) {
        return SUPPORT_PARTIAL_REINDEX.contains(packageType);
    }
}
