/*
 * Delegates a request for one file within a tag to the VCS service taken from the package handler
 * service and returns its response unchanged.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import javax.ws.rs.core.Response;

public class RemoteDownloadTagFileCommand {
    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteDownloadTagFileCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    /**
     * All eight arguments go through in the same order, with no defaults filled in, unlike the tag
     * download command.
     */
    public Response downloadTagFile(String repoKey, String method, String userOrg, String repo, String tagName, String properties, String fileExt, String filepath) throws PackageException {
        return packageHandlerVcsService.downloadTagFile(repoKey, method, userOrg, repo, tagName, properties, fileExt, filepath);
    }
}
