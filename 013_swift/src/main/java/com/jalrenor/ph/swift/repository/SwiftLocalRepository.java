/*
 * Serves Swift registry requests for a local repository by building a new command object on each
 * call from the shared PackageHandlerService and passing it the SwiftInfo and servlet request. It
 * also reacts to artifact lifecycle events. After an artifact is created or deleted,
 * isLocalSourceArchive decides whether the artifact matters, and if it does, a new
 * SwiftReleaseIndexer adds that release to the index or removes it. The only state held is the
 * service reference, so no per-request data lives on the instance.
 */
package com.jalrenor.ph.swift.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.local.SwiftLocalFetchExternalPackageCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalFetchPackageReleaseInfoCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalFetchPackageReleaseManifestCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalPackageFetchPackageWithDirectoryPrefixCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalPackageFetchSourceArchiveCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalPackageLookupPackageIdentifiersCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalPackageReleasesCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalPublishPackageCommand;
import com.jalrenor.ph.swift.indexer.SwiftReleaseIndexer;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwiftLocalRepository implements SwiftRepository, PackageLocalRepository {
    /**
     * The single dependency handed to every command and indexer; it also supplies
     * repositoryService for the local-repository check.
     */
    private final PackageHandlerService packageHandlerService;

    public SwiftLocalRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Override
    public Response listPackageReleases(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // Commands are created per call rather than kept as fields, so calls share nothing beyond
        // packageHandlerService.
        return new SwiftLocalPackageReleasesCommand(packageHandlerService).listPackageReleases(swiftInfo, request);
    }

    @Override
    public Response fetchPackageReleaseInfo(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftLocalFetchPackageReleaseInfoCommand(packageHandlerService).fetchPackageReleaseInfo(swiftInfo, request);
    }

    @Override
    public Response fetchPackageReleaseManifest(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftLocalFetchPackageReleaseManifestCommand(packageHandlerService).fetchPackageReleaseManifest(swiftInfo, request);
    }

    @Override
    public Response fetchSourceArchive(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftLocalPackageFetchSourceArchiveCommand(packageHandlerService).fetchSourceArchive(swiftInfo, request);
    }

    @Override
    public Response lookupPackageIdentifiers(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        return new SwiftLocalPackageLookupPackageIdentifiersCommand(packageHandlerService).lookupPackageIdentifiers(swiftInfo, request);
    }

    @Override
    public Response fetchExternalSwiftPackage(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // SwiftVirtualRepository's resolution function calls this method on member repositories
        // with a SwiftInfo rebuilt for the member's own key.
        return new SwiftLocalFetchExternalPackageCommand(packageHandlerService).fetchExternalPackage(swiftInfo, request);
    }

    @Override
    public Response fetchPackageInSubDirectory(String repoKey, String subDirectory, HttpServletRequest request) throws PackageException {
        // Unlike most operations, this takes a raw repoKey and subDirectory rather than a
        // SwiftInfo.
        return new SwiftLocalPackageFetchPackageWithDirectoryPrefixCommand(packageHandlerService).fetchPackageWithDirectoryPrefix(repoKey, subDirectory, request);
    }

    @Override
    public Response publishPackage(SwiftInfo swiftInfo) throws PackageException {
        // Publishing takes no request; SwiftVirtualRepository forwards its publish here after
        // casting its default deployment repository to this class.
        return new SwiftLocalPublishPackageCommand(packageHandlerService).publishPackage(swiftInfo);
    }

    @Override
    public void afterCreate(PackageArtifact artifact) throws PackageException {
        // Both conditions in isLocalSourceArchive must hold, so an artifact that is not a Swift
        // file, or one stored outside a local repository, is silently not indexed.
        if (isLocalSourceArchive(artifact)) {
            new SwiftReleaseIndexer(packageHandlerService).indexRelease(artifact);
        }
    }

    @Override
    public void afterDelete(PackageArtifact artifact) throws PackageException {
        if (isLocalSourceArchive(artifact)) {
            // Uses the same test as afterCreate, so a release is removed only for artifacts of the
            // kind that would have been indexed.
            new SwiftReleaseIndexer(packageHandlerService).removeRelease(artifact);
        }
    }

    private boolean isLocalSourceArchive(PackageArtifact artifact) {
        // The path test runs first, and because && short-circuits, the repository lookup is
        // skipped for non-Swift paths.
        return SwiftUtils.isSwiftFile(artifact.getPath()) && packageHandlerService.repositoryService().isLocalRepo(artifact.getRepoKey());
    }
}
