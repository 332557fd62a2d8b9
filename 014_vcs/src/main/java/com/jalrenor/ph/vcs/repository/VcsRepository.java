/*
 * Defines the operations a VCS repository offers. They list the refs, tags and branches of a
 * repository named by repoKey, userOrg and repo. They also download a tag, commit, release or
 * branch, a file inside a tag or branch, or a file by path. Every result is a JAX-RS Response and
 * every failure is a PackageException.
 */
package com.jalrenor.ph.vcs.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.repository.PackageRepository;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.talleto.common.repo.PackageType;

public interface VcsRepository extends PackageRepository {

    /**
     * Reports VCS for any implementation that does not override it.
     */
    default PackageType getPackageType() {
        return PackageType.VCS;
    }

    Response getRefs(String repoKey, String userOrg, String repo) throws PackageException;

    Response getTags(String repoKey, String userOrg, String repo) throws PackageException;

    Response getBranches(String repoKey, String userOrg, String repo) throws PackageException;

    Response downloadTag(String repoKey, String method, String userOrg, String repo, String tagName, String properties, String fileExt) throws PackageException;

    Response downloadCommit(String repoKey, String method, String userOrg, String repo, String commitId, String properties, String fileExt) throws PackageException;

    Response downloadTagFile(String repoKey, String method, String userOrg, String repo, String tagName, String properties, String fileExt, String filePath) throws PackageException;

    Response downloadRelease(String repoKey, String method, String userOrg, String repo, String releaseName, String properties, String fileExt) throws PackageException;

    Response downloadBranch(String repoKey, String method, @Nullable String downloadPath, @Nullable String refsDownloadPath, String userOrg, String repo, String branchName, String properties, String fileExt, String filepath) throws PackageException;

    Response downloadBranchFile(String repoKey, String method, String userOrg, String repo, String branchName, String properties, String fileExt, String filePath) throws PackageException;

    /**
     * Addresses content by repository key and file path alone, with no ref, method, properties or
     * extension.
     */
    Response downloadFile(String repoKey, String filepath) throws PackageException;
}
