package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.vcs.VcsDownloadType;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.vcs.git.GitRef;
import com.jalrenor.ph.acl.vcs.git.GitRefs;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Set;

/**
 * Resolves refs from a Git provider and serves tag, branch, commit, release or single-file
 * downloads for a VCS repo.
 */
public interface PackageHandlerVcsService {

    /**
     * Returns the raw refs stream; the caller must close it.
     */
    InputStream getRefs(String repoKey, String userOrg, String repo) throws PackageException;

    Set<GitRef> getTags(String repoKey, String userOrg, String repo) throws PackageException;

    Set<GitRef> getBranches(String repoKey, String userOrg, String repo) throws PackageException;

    /**
     * Serves the archive of a tag, or the file at filepath in it when filepath is not empty.
     */
    Response downloadTag(String repoKey, String method, String org, String repo, String tagName,
                         String properties, String fileExt, String filepath, boolean excludeDereferenceTags) throws PackageException;

    /**
     * downloadPath may be null (the default cache path); downloadType chooses the upstream URL.
     */
    Response downloadCommit(String repoKey, String method, @Nullable String downloadPath,
                            String org, String repo, String commitId, String properties,
                            String fileExt, VcsDownloadType downloadType) throws PackageException;

    /**
     * downloadPath and refsDownloadPath may be null (the default cache paths of the archive and
     * the refs); a non-empty filepath serves that file of the archive.
     */
    Response downloadBranch(String repoKey, String method, @Nullable String downloadPath,
                       @Nullable String refsDownloadPath, String userOrg, String repo,
                       String branchName, String properties, String fileExt,
                        String filepath) throws PackageException;

    /**
     * Serves one file from a branch instead of a whole archive.
     */
    Response downloadBranchFile(String repoKey, String method, String userOrg, String repo,
                                    String branchName, String properties, String fileExt, String filePath) throws PackageException;

    /**
     * Serves the archive of a release; the release name "latest" is resolved to its tag.
     */
    Response downloadRelease(String repoKey, String method, String userOrg, String repo,
                             String releaseName, String properties, String fileExt) throws PackageException;

    /**
     * Serves one file from a tag instead of a whole archive.
     */
    Response downloadTagFile(String repoKey, String method, String userOrg, String repo, String tagName,
                             String properties, String fileExt, String filePath) throws PackageException;

    /**
     * alternateDownloadPath (the refs cache path) and alternateRemoteSiteUrl may be null for the
     * defaults.
     */
    GitRefs fetchGitRefs(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo, PhVcsGitProvider provider, @Nullable String alternateRemoteSiteUrl) throws PackageException;

    /**
     * The tag whose name or commit is tagName; with excludeDereferenceTags the peeled tag entries are left out.
     */
    GitRef getGitRef(String repoKey, String userOrg, String repo, String tagName, boolean excludeDereferenceTags) throws PackageException;

    /**
     * Fails with a descriptor error when the repo's configuration cannot be read.
     */
    PhVcsGitConfiguration getGitConfig(String repoKey) throws PackageRepoDescriptorException;
}
