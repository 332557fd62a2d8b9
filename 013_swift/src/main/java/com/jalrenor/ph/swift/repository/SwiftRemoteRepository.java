/*
 * Serves Swift registry requests for a remote repository by handing each operation to a remote
 * command built per call from the shared PackageHandlerService. Listing releases and fetching
 * release info use the same command class. Release info additionally passes the upstream response
 * through SwiftLinksUtils together with a base URL computed from the current request, and returns
 * the rebuilt response. The config service is taken from the handler service once, at
 * construction.
 */
package com.jalrenor.ph.swift.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.remote.SwiftRemoteFetchExternalPackageCommand;
import com.jalrenor.ph.swift.command.remote.SwiftRemoteFetchPackageInSubDirectoryCommand;
import com.jalrenor.ph.swift.command.remote.SwiftRemoteFetchPackageReleaseManifestCommand;
import com.jalrenor.ph.swift.command.remote.SwiftRemotePackageFetchSourceArchiveCommand;
import com.jalrenor.ph.swift.command.remote.SwiftRemotePackageLookupPackageIdentifiersCommand;
import com.jalrenor.ph.swift.command.remote.SwiftRemotePackageReleaseCommand;
import com.jalrenor.ph.swift.command.remote.SwiftRemotePublishPackageCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftLinksUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class SwiftRemoteRepository implements SwiftRepository, PackageRemoteRepository {
    private final PackageHandlerService packageHandlerService;
    /**
     * Captured once in the constructor; it is used only to compute the base URL for rebuilding
     * release-info links.
     */
    private final PackageHandlerArtifactoryConfigService configService;

    public SwiftRemoteRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.configService = packageHandlerService.configService();
    }

    @Override
    public Response listPackageReleases(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // This uses the same command class as fetchPackageReleaseInfo, but the list is returned as
        // the command produced it, with no link rebuilding.
        return new SwiftRemotePackageReleaseCommand(packageHandlerService).listPackageReleases(swiftInfo, request);
    }

    @Override
    public Response fetchPackageReleaseInfo(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // The raw remote response comes first; the next two steps turn it into the response
        // actually returned.
        Response response = new SwiftRemotePackageReleaseCommand(packageHandlerService).fetchPackageReleaseInfo(swiftInfo, request);
        // Computed per call from the incoming request, not cached, because it depends on that
        // request.
        String baseUrl = configService.getArtifactoryBaseUrl(request);
        // Passes this repository and the base URL to the link builder; the rebuilt response
        // replaces the original.
        return SwiftLinksUtils.createResponseWithVersionsLinksFromResponse(response, swiftInfo, this, baseUrl, request);
    }

    @Override
    public Response fetchPackageReleaseManifest(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftRemoteFetchPackageReleaseManifestCommand(packageHandlerService).fetchPackageReleaseManifest(swiftInfo, request);
    }

    @Override
    public Response fetchSourceArchive(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftRemotePackageFetchSourceArchiveCommand(packageHandlerService).fetchSourceArchive(swiftInfo, request);
    }

    @Override
    public Response lookupPackageIdentifiers(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftRemotePackageLookupPackageIdentifiersCommand(packageHandlerService).lookupPackageIdentifiers(swiftInfo, request);
    }

    @Override
    public Response fetchExternalSwiftPackage(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftRemoteFetchExternalPackageCommand(packageHandlerService).fetchExternalPackage(swiftInfo, request);
    }

    @Override
    public Response fetchPackageInSubDirectory(String repoKey, String subDirectory, HttpServletRequest request) throws PackageException {
        // The remote side uses a subdirectory command where the local side uses a directory-prefix
        // command, with the same arguments.
        return new SwiftRemoteFetchPackageInSubDirectoryCommand(packageHandlerService).fetchPackageInSubDirectory(repoKey, subDirectory, request);
    }

    @Override
    public Response publishPackage(SwiftInfo swiftInfo) throws PackageException {
        // Like the local variant, publishing receives only the SwiftInfo and no request.
        return new SwiftRemotePublishPackageCommand(packageHandlerService).publishPackage(swiftInfo);
    }
}
