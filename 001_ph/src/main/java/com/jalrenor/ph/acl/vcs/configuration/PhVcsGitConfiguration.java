package com.jalrenor.ph.acl.vcs.configuration;

import com.jalrenor.ph.acl.vcs.VcsUrlBuilder;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The git settings of a VCS remote repository, with the download URLs of its provider (see {@link VcsUrlBuilder}).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PhVcsGitConfiguration {

    /** Null when the remote repository has no git provider configured. */
    private PhVcsGitProvider provider;

    public String buildRepositoryDownloadUrl(String userOrg, String repo, String ref, String fileExt) {
        return VcsUrlBuilder.repositoryDownloadUrl(provider, userOrg, repo, ref, fileExt);
    }

    public String buildReleaseDownloadUrl(String userOrg, String repo, String releaseVersion, String archiveKind) {
        return VcsUrlBuilder.releaseArchiveUrl(provider, userOrg, repo, releaseVersion, archiveKind);
    }

    public String buildResourceDownloadUrl(String userOrg, String repo, String filePath, String ref) {
        return VcsUrlBuilder.resourceDownloadUrl(provider, userOrg, repo, filePath, ref);
    }
}
