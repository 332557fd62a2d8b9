/*
 * Declares repository-scoped access to remote git hosting. It lists refs, tags and branches for a
 * git URL, and builds HTTP responses that download a tag, commit, branch, release, or a single
 * file from a tag or branch. GitRefs and single GitRef lookups work from a provider URL and
 * repository name, and getGitConfig returns the per-repository git configuration. Failures surface
 * as PackageException, or as a repository-descriptor exception for configuration lookups.
 */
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

public interface PackageHandlerVcsService {

    /**
     * Returns the raw ref listing as a stream, not as parsed GitRef objects, with an extension
     * argument passed alongside the URL.
     */
    InputStream getRefs(String repoKey, String gitUrl, String extension) throws PackageException;

    Set<GitRef> getTags(String repoKey, String gitUrlFromRequest, String repoName) throws PackageException;

    Set<GitRef> getBranches(String repoKey, String gitUrlFromRequest, String repoName) throws PackageException;

    Response downloadTag(String repoKey, String gitUrl, String tag, String fileFormat, String dir,
                         String tagFormat, String repoName, String ext, boolean download) throws PackageException;

    /**
     * Branch may be null, and the VcsDownloadType argument chooses the kind of commit download.
     */
    Response downloadCommit(String repoKey, String gitUrl, @Nullable String branch,
                            String commit, String fileFormat, String dir, String version,
                            String repoName, VcsDownloadType downloadType) throws PackageException;

    /**
     * Both branch and commit are marked nullable here, unlike the commit download above.
     */
    Response downloadBranch(String repoKey, String gitUrl, @Nullable String branch,
                       @Nullable String commit, String fileFormat, String dir,
                       String version, String repoName, String tagFormat,
                        String ext) throws PackageException;

    Response downloadBranchFile(String repoKey, String gitUrl, String branch, String filePath,
                                    String dir, String version, String repoName, String ext) throws PackageException;

    Response downloadRelease(String repoKey, String gitUrl, String tag, String fileFormat,
                             String dir, String version, String repoName) throws PackageException;

    Response downloadTagFile(String repoKey, String gitUrl, String tag, String filePath, String dir,
                             String version, String repoName, String ext) throws PackageException;

    /**
     * Both repoKey and accessToken are nullable, so refs can be requested without a repository key
     * or a token.
     */
    GitRefs fetchGitRefs(String providerUrlFromRequest, @Nullable String repoKey, String providerName, String repoName, PhVcsGitProvider provider, @Nullable String accessToken) throws PackageException;

    GitRef getGitRef(String gitUrlFromRequest, String refName, String repoName, String tagFormat, boolean onlyTags) throws PackageException;

    PhVcsGitConfiguration getGitConfig(String repoKey) throws PackageRepoDescriptorException;
}
