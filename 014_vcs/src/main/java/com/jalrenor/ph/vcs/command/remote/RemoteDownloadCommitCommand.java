/*
 * Delegates a commit download to the VCS service taken from the package handler service and
 * returns its JAX-RS response unchanged.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.vcs.VcsDownloadType;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import javax.ws.rs.core.Response;

public class RemoteDownloadCommitCommand {

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteDownloadCommitCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }


    /**
     * Passes null as the third service argument and fixes the download type to COMMIT, so callers
     * can't choose another type or supply that value through this command.
     */
    public Response downloadCommit(String repoKey, String method, String org, String repo, String commitId, String properties, String fileExt) throws PackageException {
        return packageHandlerVcsService.downloadCommit(repoKey, method, null, org, repo, commitId, properties, fileExt, VcsDownloadType.COMMIT);
    }

}
