/*
 * Wraps the repository key and path in a PackageDownloadContext and returns the host download
 * service's response unchanged. The HTTP request parameter is not read, and failures surface as
 * the service's PackageException.
 */
package com.jalrenor.ph.pypi.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

/**
 * Serves a distribution file stored in a local repository at the requested path.
 */
@Slf4j
public class PypiLocalDownloadPackageCommand {
    /**
     * Host services; only the download service is used here.
     */
    private final PackageHandlerService packageHandlerService;

    public PypiLocalDownloadPackageCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    public Response downloadPackage(String repoKey, String path, HttpServletRequest httpRequest) throws PackageException {
        log.debug("running pypi local downloadPackage command for repo key: {} and path: {}", repoKey, path);
        return packageHandlerService.downloadService().download(new PackageDownloadContext(repoKey, path));
    }
}
