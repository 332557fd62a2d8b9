/*
 * Forwards a branch download to the VCS service taken from the package handler service and returns
 * that service's JAX-RS response unchanged. The constructor looks the service up once, so every
 * later call reuses that instance.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

public class RemoteDownloadBranchCommand {
    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteDownloadBranchCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    /**
     * Both path arguments may be null, and all ten arguments go through in the same order, so
     * reordering them here would swap values at the service.
     */
    public Response downloadBranch(String repoKey, String method, @Nullable String downloadPath, @Nullable String refsDownloadPath, String userOrg, String repo, String branchName, String properties, String fileExt, String filepath) throws PackageException {
        return packageHandlerVcsService.downloadBranch(repoKey, method, downloadPath, refsDownloadPath, userOrg, repo, branchName, properties, fileExt, filepath);
    }
}
