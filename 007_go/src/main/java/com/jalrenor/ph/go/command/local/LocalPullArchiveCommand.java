/*
 * Serves the zip archive of one module version from a local repository, relying on the base class
 * to build the path and to answer with a redirect-enabled download or a 404 naming the missing
 * path.
 */
package com.jalrenor.ph.go.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.ws.rs.core.Response;

public class LocalPullArchiveCommand extends GoLocalBaseCommand {

    public LocalPullArchiveCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService.repositoryService(), packageHandlerService.systemPropsService(),
                packageHandlerService.searchService(), packageHandlerService.downloadService(), packageHandlerService.securityService());
    }

    public Response pullArchive(String repo, String projectName, String version) throws PackageException {
        return handleGoFileRequest(repo, projectName, version, GoFileType.ZIP);
    }
}
