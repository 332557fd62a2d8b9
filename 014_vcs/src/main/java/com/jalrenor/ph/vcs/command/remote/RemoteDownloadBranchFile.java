/*
 * Delegates a request for one file on a branch to the VCS service from the package handler service
 * and returns its JAX-RS response as is.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoteDownloadBranchFile {

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteDownloadBranchFile(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    /**
     * Unlike the branch download command, no download path or refs path is passed; the eight
     * arguments go straight through in order.
     */
    public Response downloadBranchFile(String repoKey, String method, String userOrg, String repo, String branchName, String properties, String fileExt, String filePath) throws PackageException {
        return packageHandlerVcsService.downloadBranchFile(repoKey, method, userOrg, repo, branchName, properties, fileExt, filePath);
    }
}
