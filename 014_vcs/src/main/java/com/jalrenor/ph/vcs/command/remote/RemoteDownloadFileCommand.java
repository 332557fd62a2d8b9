/*
 * Downloads a plain artifact by wrapping the repository key and file path in a download context
 * and handing it to the service returned by the package handler's download service.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.ws.rs.core.Response;

public class RemoteDownloadFileCommand {
    private final PackageHandlerArtifactService artifactService;

    public RemoteDownloadFileCommand(PackageHandlerService packageHandlerService) {
        artifactService = packageHandlerService.downloadService();
    }

    public Response downloadFile(String repoKey, String filepath) throws PackageException {
        // A fresh context is built on each call, so no state carries over from one download to the
        // next.
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, filepath);
        return artifactService.download(downloadContext);
    }
}
