/*
 * Serves the go.mod file of a module version through the base class. When that yields a 404 for a
 * version ending in +incompatible, it answers with GoResponseUtil's default mod file for the
 * project instead.
 */
package com.jalrenor.ph.go.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.GoResponseUtil;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.ws.rs.core.Response;

public class LocalPullModFileCommand extends GoLocalBaseCommand {

    public LocalPullModFileCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService.repositoryService(), packageHandlerService.systemPropsService(),
                packageHandlerService.searchService(), packageHandlerService.downloadService(), packageHandlerService.securityService());
    }

    /**
     * Any other status, or a 404 for an ordinary version, is returned unchanged.
     */
    public Response pullMod(String repo, String projectName, String version) throws PackageException {
        Response response = handleGoFileRequest(repo, projectName, version, GoFileType.MOD);
        //a missing mod file of an +incompatible version is answered with a default mod file
        if (response.getStatus() == 404 && version.endsWith("+incompatible")) {
            response = GoResponseUtil.defaultGoModResponse(projectName);
        }
        return response;
    }
}
