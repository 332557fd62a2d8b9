/*
 * Serves the release-information JSON for one version of a package in a local repository.
 * fetchPackageReleaseInfo checks read access on both the package's releases file and the version's
 * release-info file, confirms the release-info file exists, parses it and re-serializes it. It
 * then attaches Link headers derived from the releases list, which it loads through the base
 * class's getPackageReleases. Missing permission, a missing release and a failed read each produce
 * a problem response instead.
 */
package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftPackageReleaseInfo;
import com.jalrenor.ph.swift.model.SwiftPackagesList;
import com.jalrenor.ph.swift.utils.SwiftLinksUtils;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.jfrog.common.JsonUtils;

@Slf4j
public class SwiftLocalFetchPackageReleaseInfoCommand extends SwiftBaseCommand {

    public SwiftLocalFetchPackageReleaseInfoCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchPackageReleaseInfo(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String releaseInfoPath = SwiftUtils.getReleaseInfoLocation(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
        String releasesPath = SwiftUtils.getReleasesLocation(swiftInfo.scope(), swiftInfo.packageName());
        // Read access is required on both files because the body comes from the release-info file
        // while the links come from the releases list; lacking either yields 403.
        if (!securityService.canRead(swiftInfo.repoKey(), releasesPath) || !securityService.canRead(swiftInfo.repoKey(), releaseInfoPath)) {
            return SwiftResponseUtils.createForbiddenProblem();
        }
        // Existence is checked only for the release-info file; a missing releases file does not
        // stop the request, and getPackageReleases then returns null.
        if (!repositoryService.exists(swiftInfo.repoKey(), releaseInfoPath)) {
            return SwiftResponseUtils.createReleaseNotFoundProblem();
        }
        try (InputStream is = downloadService.getStream(swiftInfo.repoKey(), releaseInfoPath)) {
            SwiftPackageReleaseInfo releaseInfo = JsonUtils.getInstance().readValue(is, SwiftPackageReleaseInfo.class);
            SwiftPackagesList releases = getPackageReleases(swiftInfo.repoKey(), swiftInfo.scope(), swiftInfo.packageName(), releasesPath);
            // The body is the re-serialized object, not the stored bytes, and Content-Length
            // counts its UTF-8 bytes, so ten ASCII characters plus one two-byte character give 12,
            // not 11.
            String entity = JsonUtils.getInstance().writeValueAsString(releaseInfo);
            String baseUrl = configService.getArtifactoryBaseUrl(request);
            // The coordinates passed to getVersionLinks include the version, which the
            // releases-list command leaves out.
            return Response.ok()
                    .entity(entity)
                    .header(HttpHeaders.CONTENT_LENGTH, entity.getBytes(StandardCharsets.UTF_8).length)
                    .links(SwiftLinksUtils.getVersionLinks(releases, swiftInfo.repoKey(), baseUrl, SwiftPackageCoordinates.builder()
                            .scope(swiftInfo.scope())
                            .packageName(swiftInfo.packageName())
                            .version(swiftInfo.version())
                            .build()))
                    .build();
        } catch (IOException e) {
            log.error("Failed to read release_info.json for {} in {}: {}", releaseInfoPath, swiftInfo.repoKey(), e.getMessage());
            log.debug("Failed to read release_info.json for {} in {}", releaseInfoPath, swiftInfo.repoKey(), e);
            return SwiftResponseUtils.createProblemResponse(HttpStatus.SC_NOT_FOUND, "Server Failure", "Failed to read file", HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
