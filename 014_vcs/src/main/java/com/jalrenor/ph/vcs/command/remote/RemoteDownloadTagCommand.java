/*
 * Delegates a tag download to the VCS service taken from the package handler service and returns
 * its JAX-RS response unchanged.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import javax.ws.rs.core.Response;

public class RemoteDownloadTagCommand {

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteDownloadTagCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    public Response downloadTag(String repoKey, String method, String org, String repo, String tagName, String properties, String fileExt) throws PackageException {
        // The last two service arguments are fixed to an empty string and true, so callers of this
        // command can't vary them.
        return packageHandlerVcsService.downloadTag(repoKey, method, org, repo, tagName, properties, fileExt, "", true);
    }

}
