/*
 * Delegates a release download to the VCS service taken from the package handler service and
 * returns its JAX-RS response unchanged.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import javax.ws.rs.core.Response;

public class RemoteDownloadRelease {

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteDownloadRelease(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    /**
     * All seven arguments are passed through in the same order, with no checks or defaults added
     * here.
     */
    public Response downloadRelease(String repoKey, String method, String userOrg, String repo, String releaseName, String properties, String fileExt) throws PackageException {
        return packageHandlerVcsService.downloadRelease(repoKey, method, userOrg, repo, releaseName, properties, fileExt);
    }
}
