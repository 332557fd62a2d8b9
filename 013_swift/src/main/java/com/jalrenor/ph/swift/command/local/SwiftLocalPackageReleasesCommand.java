/*
 * Lists the releases of a package in a local repository. listPackageReleases checks read access on
 * the package's releases file and loads it through the base class's getPackageReleases. It returns
 * the list re-serialized as JSON, with Link headers built from the releases and the package
 * coordinates.
 */
package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftPackagesList;
import com.jalrenor.ph.swift.utils.SwiftLinksUtils;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.JsonUtils;

@Slf4j
public class SwiftLocalPackageReleasesCommand extends SwiftBaseCommand {
    public SwiftLocalPackageReleasesCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response listPackageReleases(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String path = SwiftUtils.getReleasesLocation(swiftInfo.scope(), swiftInfo.packageName());
        if (!securityService.canRead(swiftInfo.repoKey(), path)) {
            return SwiftResponseUtils.createForbiddenProblem();
        }
        SwiftPackagesList releases = getPackageReleases(swiftInfo.repoKey(), swiftInfo.scope(), swiftInfo.packageName(), path);
        // Null covers both a missing file and one that could not be read or parsed; both are
        // reported as releases not found.
        if (releases == null) {
            return SwiftResponseUtils.createReleasesNotFoundProblem();
        }
        String entity = JsonUtils.getInstance().writeValueAsString(releases);
        String baseUrl = configService.getArtifactoryBaseUrl(request);
        // The coordinates carry no version, unlike those in the release-info command, so
        // getVersionLinks receives only the scope and package name.
        return Response.ok()
                .entity(entity)
                .header(HttpHeaders.CONTENT_LENGTH, entity.length())
                .links(SwiftLinksUtils.getVersionLinks(releases, swiftInfo.repoKey(), baseUrl, SwiftPackageCoordinates.builder()
                        .scope(swiftInfo.scope())
                        .packageName(swiftInfo.packageName())
                        .build()))
                .build();
    }

}
