/*
 * Serves Swift registry requests for a virtual repository that aggregates member repositories.
 * Listing releases, fetching release info and fetching source archives are refused with
 * PackageNotFoundException. Every other operation first checks a computed path against the
 * repository's include/exclude patterns and returns an error response if it does not match.
 * Manifests and package identifiers are resolved through virtualTraversal().getResultFromVirtual
 * with a controller. External packages and subdirectory fetches use
 * getFirstFoundResponseFromVirtual with a lambda that re-invokes the same operation on a member
 * repository under that member's key. Publishing is forwarded to the virtual's default deployment
 * repository.
 */
package com.jalrenor.ph.swift.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.virtual.SwiftFetchPackageReleaseManifestBaseController;
import com.jalrenor.ph.swift.command.virtual.SwiftFetchPackageReleaseManifestController;
import com.jalrenor.ph.swift.command.virtual.SwiftPackageIdentifiersController;
import com.jalrenor.ph.swift.command.virtual.SwiftPackageReleaseManifestWithSwiftVersionController;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftPackageIdentifiers;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jfrog.common.JsonUtils;

@Slf4j
public class SwiftVirtualRepository implements SwiftRepository, PackageVirtualRepository<PackageMetadataRow> {
    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerArtifactoryConfigService configService;
    /**
     * Used only by publishPackage to find the default deployment repository key and load that
     * repository.
     */
    private final PackageHandlerRepositoryService repositoryService;

    public SwiftVirtualRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.configService = packageHandlerService.configService();
        this.repositoryService = packageHandlerService.repositoryService();
    }

    @Override
    public Response listPackageReleases(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageNotFoundException {
        // Not served on a virtual repository; callers get a PackageNotFoundException instead of a
        // Response, as with fetchPackageReleaseInfo and fetchSourceArchive.
        throw new PackageNotFoundException("Get Swift packages releases is not implemented for virtual repository");
    }

    @Override
    public Response fetchPackageReleaseInfo(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        throw new PackageNotFoundException("Fetch Swift release info is not implemented for virtual repository");
    }

    @Override
    public Response fetchPackageReleaseManifest(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // The manifest path is built from scope, name, version and the optional Swift version. It
        // is both the path checked against the patterns and the path placed in the download
        // context.
        String path = SwiftUtils.getManifestLocation(
                swiftInfo.scope(),
                swiftInfo.packageName(),
                swiftInfo.version(),
                swiftInfo.swiftVersion()
        );

        // The pattern check runs before any traversal, so an excluded path never reaches member
        // repositories.
        if (!SwiftUtils.isValidPatternPath(swiftInfo.repoKey(), path, configService)) {
            return SwiftResponseUtils.createErrorResponseOfIncludeExcludePattern(swiftInfo.repoKey(), path);
        }

        PackageDownloadContext downloadContext = new PackageDownloadContext(swiftInfo.repoKey(), path);
        String baseArtifactoryUrl = configService.getArtifactoryBaseUrl(request);
        return getManifestFromVirtual(swiftInfo, request, downloadContext, baseArtifactoryUrl);
    }

    @Nullable
    private Response getManifestFromVirtual(SwiftInfo swiftInfo, HttpServletRequest request, PackageDownloadContext downloadContext, String baseArtifactoryUrl) throws PackageException {
        // The controller kind depends only on whether swiftVersion is blank; see
        // getPackageReleaseManifestController.
        SwiftFetchPackageReleaseManifestBaseController packageReleaseManifestController = getPackageReleaseManifestController(swiftInfo, baseArtifactoryUrl);

        // The third argument is evaluated before getResultFromVirtual is entered, so the
        // controller's fetchPackageReleaseManifest(request) always runs first and its result is
        // passed in. The method is marked @Nullable, so callers must allow for a null result.
        return packageHandlerService.virtualTraversal().getResultFromVirtual(
                downloadContext,
                packageReleaseManifestController,
                packageReleaseManifestController.fetchPackageReleaseManifest(request));
    }

    @Nonnull
    private SwiftFetchPackageReleaseManifestBaseController getPackageReleaseManifestController(SwiftInfo swiftInfo, String baseArtifactoryUrl) {
        // For example, a swiftVersion of null, "" or "   " selects the plain manifest controller,
        // while "5.7" selects the version-specific controller.
        return (StringUtils.isBlank(swiftInfo.swiftVersion()) ?
                new SwiftFetchPackageReleaseManifestController(swiftInfo, baseArtifactoryUrl) :
                new SwiftPackageReleaseManifestWithSwiftVersionController(swiftInfo, baseArtifactoryUrl));
    }

    @Override
    public Response fetchSourceArchive(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageNotFoundException {
        throw new PackageNotFoundException("Fetch Swift source archive is not implemented for virtual repository");
    }

    @Override
    public Response lookupPackageIdentifiers(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // Here the pattern check tests the package URL itself rather than a derived cache path.
        if (!SwiftUtils.isValidPatternPath(swiftInfo.repoKey(), swiftInfo.swiftPackageUrl(), configService)) {
            return SwiftResponseUtils.createErrorResponseOfIncludeExcludePattern(swiftInfo.repoKey(), swiftInfo.swiftPackageUrl());
        }

        SwiftPackageIdentifiersController controller = new SwiftPackageIdentifiersController();
        String repoKey = swiftInfo.repoKey();
        // The identifiers are addressed by a cache location derived from the package URL. That
        // location, not the URL, goes into the download context.
        String path = SwiftUtils.getIdentifiersLocationInCache(swiftInfo.swiftPackageUrl());
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, path);

        // As with manifests, controller.getPackageIdentifiers(...) is evaluated before the
        // traversal call and handed to it as an argument.
        SwiftPackageIdentifiers identifiers = packageHandlerService.virtualTraversal().getResultFromVirtual(
                downloadContext,
                controller,
                controller.getPackageIdentifiers(swiftInfo, request, configService));
        String identifiersStr = JsonUtils.getInstance().writeValueAsString(identifiers);
        // The identifiers object is serialized to JSON here, and Content-Length is set from the
        // resulting string's length.
        return Response.ok().entity(identifiersStr).header("Content-Length", identifiersStr.length()).build();
    }

    @Override
    public Response fetchExternalSwiftPackage(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // The location comes from the protocol and package URL, and is used both for the pattern
        // check and as the download-context path.
        String externalDependenciesLocation = SwiftUtils.getExternalDependenciesLocation(swiftInfo.protocol(), swiftInfo.swiftPackageUrl());
        if (!SwiftUtils.isValidPatternPath(swiftInfo.repoKey(), externalDependenciesLocation, configService)) {
            return SwiftResponseUtils.createErrorResponseOfIncludeExcludePattern(swiftInfo.repoKey(), externalDependenciesLocation);
        }

        String fullUrl = String.format("%s://%s", swiftInfo.protocol(), swiftInfo.swiftPackageUrl());
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(swiftInfo.repoKey(), externalDependenciesLocation, fullUrl);


        // For each member repository the traversal tries, the SwiftInfo is copied with that
        // member's key so the member handles the request as its own. The traversal returns the
        // first response it accepts.
        PackageRepositoryResolutionFunc<SwiftRepository, Response> swiftFetchExternalSwiftPackage =
                (repository, realRepo) -> repository.fetchExternalSwiftPackage(new SwiftInfo(swiftInfo, realRepo.getKey()), request);
        return packageHandlerService.virtualTraversal().getFirstFoundResponseFromVirtual(
                packageDownloadContext,
                swiftInfo.repoKey(),
                swiftFetchExternalSwiftPackage
        );
    }

    @Override
    public Response fetchPackageInSubDirectory(String repoKey, String subDirectory, HttpServletRequest request) throws PackageException {
        if (!SwiftUtils.isValidPatternPath(repoKey, subDirectory, configService)) {
            return SwiftResponseUtils.createErrorResponseOfIncludeExcludePattern(repoKey, subDirectory);
        }

        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, subDirectory);
        // Same pattern as fetchExternalSwiftPackage, but the member key is passed directly because
        // this operation takes a raw key.
        PackageRepositoryResolutionFunc<SwiftRepository, Response> swiftFetchPackageInSubDirectory =
                (repository, realRepo) -> repository.fetchPackageInSubDirectory(realRepo.getKey(), subDirectory, request);
        return packageHandlerService.virtualTraversal().getFirstFoundResponseFromVirtual(
                packageDownloadContext,
                repoKey,
                swiftFetchPackageInSubDirectory
        );
    }

    @Override
    public Response publishPackage(SwiftInfo swiftInfo) throws PackageException {
        // The archive path uses scope, name and version but no Swift version. It is used only for
        // the pattern check, since the publish itself goes to the deployment repository.
        String archivePath = SwiftUtils.getSourceArchiveLocation(
                swiftInfo.scope(),
                swiftInfo.packageName(),
                swiftInfo.version()
        );
        if (!SwiftUtils.isValidPatternPath(swiftInfo.repoKey(), archivePath, configService)) {
            return SwiftResponseUtils.createErrorResponseOfIncludeExcludePattern(swiftInfo.repoKey(), archivePath);
        }

        try {
            // Resolves which repository receives publishes made through this virtual repository.
            String defaultDeploymentRepoRef = repositoryService.getDefaultDeploymentRepoKey(swiftInfo.repoKey());
            PackageRepository swiftLocalRepository = repositoryService.getPackageRepository(defaultDeploymentRepoRef);
            // The deployment repository must be a SwiftLocalRepository; any other type raises
            // ClassCastException, which the catch below does not handle.
            return ((SwiftLocalRepository) swiftLocalRepository).publishPackage(swiftInfo);
        } catch (PackageException e) {
            // Any 404 thrown inside the try, including one from the local publish itself, becomes
            // a 400 problem response with this message. Every other status is rethrown unchanged.
            if (e.getStatus() == 404) {
                String message = String.format("Default deployment repository for Swift virtual '%s' is not defined.", swiftInfo.repoKey());
                log.warn(message);
                return SwiftResponseUtils.createProblemResponse(400, "Bad Request", message);
            }
            throw e;
        }
    }
}
