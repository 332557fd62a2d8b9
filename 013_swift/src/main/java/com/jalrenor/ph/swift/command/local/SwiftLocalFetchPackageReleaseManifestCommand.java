/*
 * Serves a package version's manifest from a local repository, optionally for a requested swift
 * version. fetchPackageReleaseManifest walks the candidate paths from SwiftUtils in order and
 * takes the first that is both readable and present. It streams that file through the download
 * service with a text/x-swift content type and links from SwiftLinksUtils. When no candidate
 * qualifies, the result is 403, a not-found problem, or a redirect, depending on which checks
 * failed.
 */
package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftLinksUtils;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class SwiftLocalFetchPackageReleaseManifestCommand extends SwiftBaseCommand {
    private final PackageHandlerSearchService searchService;

    public SwiftLocalFetchPackageReleaseManifestCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
        this.searchService = packageHandlerService.searchService();
    }

    public Response fetchPackageReleaseManifest(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String baseUrl = configService.getArtifactoryBaseUrl(request);
        List<String> possiblePaths = SwiftUtils.getAllManifestLocations(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version(), swiftInfo.swiftVersion());
        // The two flags stay true only while every candidate so far was unreadable, and absent,
        // respectively; an empty candidate list leaves both true and yields 403.
        boolean allForbidden = true;
        boolean allNotFound = true;
        String existingPath = null;
        for (String path : possiblePaths) {
            boolean accessible = securityService.canRead(swiftInfo.repoKey(), path);
            boolean found = repositoryService.exists(swiftInfo.repoKey(), path);
            if (accessible && found) {
                existingPath = path;
                allForbidden = false;
                allNotFound = false;
                break;
            }
            allForbidden &= !accessible;
            allNotFound &= !found;
        }
        // Forbidden is checked before not-found, so when every candidate is unreadable the answer
        // is 403 even if none exist.
        if (allForbidden) {
            return SwiftResponseUtils.createForbiddenProblem();
        }
        if (allNotFound) {
            return packageNotExistsResponse(swiftInfo, baseUrl);
        }
        // Reached when some path is readable and some path exists but never the same one. For
        // example, if the first candidate is readable but absent and the second is present but
        // unreadable, both flags are false and nothing was chosen, so the answer is 403.
        if (existingPath == null) {
            return SwiftResponseUtils.createForbiddenProblem();
        }
        PackageDownloadContext packageDownloadContext = SwiftUtils.getPackageDownloadContext(swiftInfo.repoKey(), request, existingPath, "");
        Response download = downloadService.download(packageDownloadContext);
        // Setting Content-Type to null first removes the value copied from the download response,
        // so the response carries only text/x-swift.
        return Response.fromResponse(download)
                .header(HttpHeaders.CONTENT_TYPE, null)
                .header(HttpHeaders.CONTENT_TYPE, "text/x-swift")
                .links(SwiftLinksUtils.getLinksForManifestResponse(searchService, baseUrl, swiftInfo.repoKey(), existingPath, swiftInfo.swiftVersion()))
                .build();
    }

    private Response packageNotExistsResponse(SwiftInfo swiftInfo, String baseUrl) {
        // Without a requested swift version there is no fallback, so a not-found problem is
        // returned. Otherwise the client gets a 303 See Other to the manifest URL built with a
        // null swift version.
        if (StringUtils.isBlank(swiftInfo.swiftVersion())) {
            return SwiftResponseUtils.createManifestNotFoundProblem();
        }
        URI uri = URI.create(SwiftUtils.getManifestRemoteLocation(SwiftUtils.getRepoPrefixLocalUrl(baseUrl, swiftInfo.repoKey()), swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version(), null));
        return Response.seeOther(uri).build();
    }

}
