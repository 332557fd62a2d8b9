/*
 * Decides which VCS repository paths count as expirable and which command names count as package
 * API commands. isExpirable first tries two path-suffix checks and then a branch check that looks
 * up the repository's VCS type and Git provider through the config service taken in the
 * constructor. The other package queries (local generation, package artifacts, view info and
 * component id) return fixed false, null or empty results.
 */
package com.jalrenor.ph.vcs.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.resource.SubResourceCommandsName;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsType;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;
import java.util.Set;

import org.talleto.common.repo.PackageType;
import org.jetbrains.annotations.NotNull;

/**
 * @brief VCS specific configuration
 */
public class VcsSpecification implements PackageSpecification {
    /**
     * Holds the string values of the same nine commands that VcsBeansConfig maps to command
     * resources, so adding a command means updating both places.
     */
    private static final Set<String> COMMAND_APIS = Set.of(
            SubResourceCommandsName.TAGS_API.getValue(),
            SubResourceCommandsName.BRANCHES_API.getValue(),
            SubResourceCommandsName.REFS_API.getValue(),
            SubResourceCommandsName.DOWNLOAD_BRANCH_API.getValue(),
            SubResourceCommandsName.DOWNLOAD_TAG_API.getValue(),
            SubResourceCommandsName.DOWNLOAD_BRANCH_FILE_API.getValue(),
            SubResourceCommandsName.DOWNLOAD_RELEASE_API.getValue(),
            SubResourceCommandsName.DOWNLOAD_TAG_FILE_API.getValue(),
            SubResourceCommandsName.DOWNLOAD_COMMIT_API.getValue()
    );

    /**
     * Taken from the handler service once at construction and reused for every branch-expiry
     * check.
     */
    private final PackageHandlerArtifactoryConfigService configService;

    public VcsSpecification(PackageHandlerService packageHandlerService) {
        this.configService = packageHandlerService.configService();
    }

    public PackageType getPackageType() {
        return PackageType.VCS;
    }

    public boolean isExpirable(String repoKey, @NotNull String path) {
        // The cheap suffix checks run first and short-circuit, so a path such as
        // "x/latestRelease.json" is expirable without any config lookup.
        return isLatestRelease(path) || isGitRefs(path) || isBranchesExpirable(repoKey, path);
    }

    private boolean isBranchesExpirable(String repoKey, @NotNull String path) {
        try {
            // Either lookup can throw PackageRepoDescriptorException; the catch below treats that
            // repository as having no expirable branch paths.
            var phVcsType = this.configService.getVcsTypeOfRemoteRepo(repoKey);
            var vcsGitProvider = this.configService.getVcsConfigOfRemoteRepo(repoKey).getProvider();
            // All four conditions must hold: for a GIT repo on GITHUB, "p/branches/main" gives
            // true, while "p/branches/x/tags" gives false because it also contains "/tags".
            return PhVcsType.GIT.equals(phVcsType) &&
                    isGithubOrBitBucket(vcsGitProvider) &&
                    path.contains("/branches") &&
                    !path.contains("/tags");
        } catch (PackageRepoDescriptorException e) {
            return false;
        }
    }

    /**
     * Calls equals on the constants, so a null provider yields false rather than an exception.
     */
    private boolean isGithubOrBitBucket(PhVcsGitProvider vcsGitProvider) {
        return PhVcsGitProvider.GITHUB.equals(vcsGitProvider) ||
                PhVcsGitProvider.BITBUCKET.equals(vcsGitProvider);
    }

    private static boolean isGitRefs(@NotNull String path) {
        // Plain suffix match with no separator required, so "xgitrefs" also matches.
        return path.endsWith("gitrefs");
    }

    private static boolean isLatestRelease(@NotNull String path) {
        return path.endsWith("latestRelease.json");
    }

    public boolean isLocalGenerated(@NotNull String path) {
        return false;
    }

    public boolean isPackageArtifact(String path) {
        return false;
    }

    public PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException {
        return null;
    }

    public Map<String, String> getPackageComponentId(String repoKey, String path) throws PackageException {
        return Map.of();
    }

    public boolean isPackageApiCommand(String command) {
        // Exact, case-sensitive membership test; the command must not be null, since a Set.of set
        // throws NullPointerException from contains(null).
        return COMMAND_APIS.contains(command);
    }
}
