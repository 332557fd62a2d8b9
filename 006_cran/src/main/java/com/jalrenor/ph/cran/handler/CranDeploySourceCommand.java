/*
 * Deploys an uploaded CRAN source package in three CranHelper steps: upload the stream under a
 * temporary file name, extract its metadata as the system user from the location the upload result
 * reports, and move it to a final path built from that metadata. It follows the binary deploy
 * command except that the temporary name takes no distribution or version. A PackageException from
 * any step is turned into a client error response, while success yields 201 Created with an empty
 * body.
 */
package com.jalrenor.ph.cran.handler;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.utils.CranHelper;
import com.jalrenor.ph.model.PackageUploadResult;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CranDeploySourceCommand {


    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerArtifactService artifactService;
    private final PackageHandlerUploadService uploadService;
    private final PackageHandlerSecurityService securityService;

    public CranDeploySourceCommand(PackageHandlerRepositoryService repositoryService,
                                   PackageHandlerArtifactService artifactService,
                                   PackageHandlerUploadService uploadService,
                                   PackageHandlerSecurityService securityService) {
        this.repositoryService = repositoryService;
        this.artifactService = artifactService;
        this.uploadService = uploadService;
        this.securityService = securityService;
    }

    public Response deploySource(String repoKey, InputStream inputStream) {
        try {
            // The temporary name takes no arguments, so it depends on nothing from the request.
            String tempPath = CranHelper.resolveTempFileName();
            PackageUploadResult uploadResult = CranHelper.uploadToTempLocation(repoKey, tempPath, inputStream, uploadService);
            CranMetadata metadata = securityService.callAsSystem(() -> CranHelper.extractMetaData(uploadResult.getRealTargetRepo(), uploadResult.getPath(), artifactService));
            // The final path is returned only for logging; the response does not include it.
            String createdPath = CranHelper.uploadToFinalLocation(repoKey, tempPath, metadata, repositoryService, securityService);
            log.debug("Triggering add CRAN source package async {}", createdPath);
        } catch (PackageException e) {
            return CranHelper.handleClientPackageError(e);
        }
        return Response.status(Response.Status.CREATED).build();
    }
}
