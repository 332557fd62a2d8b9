/*
 * Serves the info file of a module version. When only the zip exists, it derives the info from the
 * zip artifact and stores it, so later requests find a real file. Lookup goes info file first,
 * then zip, then falls back to the base request, which ends in a 404 naming the info path. The
 * derived info combines the version with the zip's last-modified date. It is saved as JSON with
 * go.name and go.version attributes and returned in the response body, whether or not the save
 * succeeded.
 */
package com.jalrenor.ph.go.command.local;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.ByteArrayInputStream;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.JsonUtils;

@Slf4j
public class LocalPullInfoCommand extends GoLocalBaseCommand {

    private final PackageHandlerUploadService uploadService;

    public LocalPullInfoCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService.repositoryService(), packageHandlerService.systemPropsService(),
                packageHandlerService.searchService(), packageHandlerService.downloadService(), packageHandlerService.securityService());
        this.uploadService = packageHandlerService.uploadService();
    }

    public Response pullInfo(String repo, String projectName, String version) throws PackageException {
        String infoPath = getGoFilePath(projectName, version, GoFileType.INFO);
        if (repositoryService.exists(repo, infoPath)) {
            return handleGoFileRequest(repo, projectName, version, GoFileType.INFO);
        } else {
            String zipPath = getGoFilePath(projectName, version, GoFileType.ZIP);
            if (repositoryService.exists(repo, zipPath)) {
                return versionInfoFromModuleZip(repo, projectName, version);
            }
        }
        // Reached only when neither file existed; the base request checks the info path again and
        // returns its 404.
        return handleGoFileRequest(repo, projectName, version, GoFileType.INFO);
    }

    private Response versionInfoFromModuleZip(String repo, String projectName, String version) throws PackageException {
        log.debug("Searching for version info of '{}' version {}", projectName, version);
        String goFilePath = getGoFilePath(projectName, version, GoFileType.ZIP);

        if (goFilePath == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        PackageArtifact artifact = artifactService.getArtifact(repo, goFilePath);
        if (artifact == null) {
            log.debug("No versions of Go package '{}' could be found", projectName);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        GoVersion versionInfo = new GoVersion(version, version, GoUtils.getFormattedDate(artifact.getLastModified()));

        //save info file
        saveInfoFile(repo, versionInfo, projectName);
        return Response.ok(versionInfo).build();
    }

    /**
     * The path uses the same helpers as getGoFilePath, so the saved file lands where pullInfo
     * looks next time. The upload runs inside the security service's callAsSystem, and any
     * exception is logged at debug level and swallowed. Because it carries go.name, the file is
     * also a hit for the listing search, but findVersions skips it since it only reads zip paths.
     */
    private void saveInfoFile(String repo, GoVersion versionInfo, String projectName) throws PackageException {
        String path = GoUtils.buildUploadPath(GoUtils.normalizeName(projectName), versionInfo.version, GoFileType.INFO.toString());
        securityService.callAsSystem(() -> {
            try {
                SetMultimap<String, String> attributes = LinkedHashMultimap.create();
                attributes.put("go.name", projectName);
                attributes.put("go.version", versionInfo.version);

                byte[] bytes = JsonUtils.getInstance().valueToByteArray(versionInfo);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                PackageUploadContext packageUploadContext = new PackageUploadContextImpl(repo, path)
                        .setContent(inputStream).setAttributes(attributes);
                uploadService.upload(packageUploadContext);
            } catch (Exception e) {
                log.debug("Unable to save Go info metadata {}", path, e);
            }
            // The callable's result is not used, so it returns null.
            return null;
        });
    }

}
