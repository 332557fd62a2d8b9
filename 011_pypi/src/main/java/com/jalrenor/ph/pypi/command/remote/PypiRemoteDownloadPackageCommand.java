package com.jalrenor.ph.pypi.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

/**
 * Serves a distribution file of a remote repository: from its cache, or fetched from the upstream
 * at the same path (relative to the repository URL) and cached by the host.
 */
@Slf4j
public class PypiRemoteDownloadPackageCommand {
    private final PackageHandlerService packageHandlerService;

    public PypiRemoteDownloadPackageCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    public Response downloadPackage(String repoKey, String path, HttpServletRequest httpRequest) throws PackageException {
        log.debug("running pypi remote downloadPackage command for repo key: {} and path: {}", repoKey, path);
        return packageHandlerService.downloadService().download(new PackageDownloadContext(repoKey, path));
    }
}
