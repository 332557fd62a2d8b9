package com.jalrenor.ph.go.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.go.command.local.LocalPublishGoArchiveCommand;
import com.jalrenor.ph.go.command.virtual.GoExternalDependenciesHelper;
import com.jalrenor.ph.go.command.virtual.GoLatestController;
import com.jalrenor.ph.go.command.virtual.GoListController;
import com.jalrenor.ph.go.command.virtual.GoVirtualArchiveDownloader;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.extractor.go.extractor.GoVersionUtils;

/**
 * Represents a Go repository type of remote and local combined.
 */
@Slf4j
public class GoVirtualRepository implements GoRepository, PackageVirtualRepository<PackageMetadataRow> {
    private final PackageHandlerService packageHandlerService;

    public GoVirtualRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    /**
     * Goes through the repositories (local and remote) to pull the requested archive.
     *
     * @param pathProject - path of the project 'org/artifact'
     * @param version     - version of the requested content 'v1.0.0'
     * @return archive response
     */
    @Override
    public Response pullArchive(String repoKey, String pathProject, String version,
                                HttpServletRequest httpRequest) throws PackageException {
        String normalizedVersion = GoUtils.normalizeName(version);
        String path = GoUtils.buildUploadPath(GoUtils.normalizeName(pathProject), normalizedVersion, GoFileType.ZIP.toString());
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, path);

        GoExternalDependenciesHelper externalDependenciesHelper = getGoExternalDependenciesHelper(repoKey, pathProject);

        GoVirtualArchiveDownloader archiveDownloader = new GoVirtualArchiveDownloader(packageHandlerService.configService());

        log.debug("Executing virtual resolution for pulling Go archive from {}:{}", repoKey, path);
        return packageHandlerService.virtualTraversal().getFirstFoundResponseFromVirtual(downloadContext, repoKey, wrapGoResolutionFunc(externalDependenciesHelper, archiveDownloader.pullArchive(pathProject, normalizedVersion, httpRequest)));
    }

    /**
     * Goes through the repositories (local and remote) to pull the requested Go mod file.
     *
     * @param pathProject - path of the project 'organization/project'
     * @param version     - version of the requested content 'v1.0.1'
     * @return go.mod file response
     */
    @Override
    public Response pullModFile(String repoKey, String pathProject, String version,
                                HttpServletRequest httpRequest) throws PackageException {
        String normalizedVersion = GoUtils.normalizeName(version);
        String path = GoUtils.buildUploadPath(GoUtils.normalizeName(pathProject), normalizedVersion, GoFileType.MOD.toString());
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, path);

        GoExternalDependenciesHelper externalDependenciesHelper = getGoExternalDependenciesHelper(repoKey, pathProject);

        log.debug("Executing virtual resolution for pulling go.mod file from {}:{}", repoKey, path);
        return packageHandlerService.virtualTraversal().getFirstFoundResponseFromVirtual(packageDownloadContext, repoKey,
                wrapGoResolutionFunc(externalDependenciesHelper, (packageRepository, realRepoDef) -> packageRepository.pullModFile(realRepoDef.getKey(), pathProject, normalizedVersion, httpRequest)));
    }

    /**
     * Goes through the repositories (local and remote) to pull the mod info requested.
     *
     * @param pathProject - path of the project 'organization/project'
     * @param version     - version of the requested content 'v1.0.1'
     * @return go version info response
     */
    @Override
    public Response pullInfo(String repoKey, String pathProject, String version,
                             HttpServletRequest httpRequest) throws PackageException {
        String normalizedVersion = GoUtils.normalizeName(version);
        String path = GoUtils.buildUploadPath(GoUtils.normalizeName(pathProject), normalizedVersion, GoFileType.INFO.toString());
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, path);

        GoExternalDependenciesHelper externalDependenciesHelper = getGoExternalDependenciesHelper(repoKey, pathProject);

        log.debug("Executing virtual resolution for pulling go version info from {}:{}", repoKey, path);
        try {
            return packageHandlerService.virtualTraversal().getFirstFoundResponseFromVirtual(packageDownloadContext, repoKey,
                    wrapGoResolutionFunc(externalDependenciesHelper, (packageRepository, realRepoDef) -> packageRepository.pullInfo(realRepoDef.getKey(), pathProject, normalizedVersion, httpRequest)));
        } catch (PackageException e) {
            if (e.getStatus() == 403 && StringUtils.isNotBlank(GoVersionUtils.getSubModule(pathProject))) {
                // For a nested submodule, a forbidden response is reported as not found (HTTP 404).
                log.debug("Overriding forbidden response to not found on virtual resolution for pulling go version info at {}:{}", repoKey, path);
                throw new PackageNotFoundException();
            }
            throw e;
        }
    }

    /**
     * Goes through the repositories (local and remote) to pull the latest Go version requested.
     *
     * @param pathProject - path of the project 'organization/project'
     * @return latest version response
     */
    @Override
    public Response pullLatestVersionInfo(String repoKey, String pathProject,
                                          HttpServletRequest httpRequest) throws PackageException {
        String fileName = ".latest";
        String downloadPath = pathProject + '@' + "latest" + fileName;
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, downloadPath);
        GoExternalDependenciesHelper externalDependenciesHelper = getGoExternalDependenciesHelper(repoKey, pathProject);
        GoLatestController latestController = new GoLatestController(externalDependenciesHelper);

        log.debug("Executing virtual resolution for fetching go latest version info from {}:{}", repoKey, downloadPath);
        return packageHandlerService.virtualTraversal().getResultFromVirtual(downloadContext, latestController, latestController.getLatest(pathProject, httpRequest));
    }

    /**
     * Goes through the repositories (local and remote) to list the versions of the requested module.
     *
     * @param pathProject - path of the project 'organization/project'
     * @return module list of versions response
     */
    @Override
    public String listModuleVersions(String repoKey, String pathProject,
                                     HttpServletRequest httpRequest) throws PackageException {

        boolean supportLatest = this.packageHandlerService.systemPropsService().getBooleanValue("go.latest.version.support", true);
        String fileName = ".versionList";
        String downloadPath = pathProject + "/@v/" + fileName;
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, downloadPath);
        GoExternalDependenciesHelper externalDependenciesHelper = getGoExternalDependenciesHelper(repoKey, pathProject);
        GoListController listController = new GoListController(externalDependenciesHelper, supportLatest);

        log.debug("Executing virtual resolution for fetching go versions list from {}:{}", repoKey, downloadPath);
        return packageHandlerService.virtualTraversal().getResultFromVirtual(downloadContext, listController, listController.list(pathProject, httpRequest));
    }

    /**
     * Publishes the requested archive through the local publish command.
     *
     * @param repoKey     - virtual repository key artifact uploads by
     * @param path        - path of the zip file being deployed
     * @param httpRequest - go deploy request
     * @return response
     */
    @Override
    public Response putOrUpdateArchive(String repoKey, String path, HttpServletRequest httpRequest) {
        return new LocalPublishGoArchiveCommand(packageHandlerService.uploadService()).putOrUpdateArchive(repoKey, path, httpRequest);
    }

    /**
     * Proxies for possible GoSumDb support for checksum verification.
     */
    @Override
    public Response isGoSumDbSupported(String repoKey) throws PackageException {
        String fileName = "supported";
        String path = "sumdb/sum.golang.org/" + GoUtils.encodeName(fileName);
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, path);

        log.debug("Executing virtual resolution to determine if GoSumDb is supported at repo {}.", repoKey);

        return packageHandlerService.virtualTraversal().<GoRepository>getFirstFoundResponseFromVirtual(packageDownloadContext, repoKey,
                (packageRepository, realRepoDef) -> packageRepository.isGoSumDbSupported(realRepoDef.getKey())
        );
    }

    /**
     * Goes through the repositories (remote and local) to retrieve the requested artifact SumDb verification content.
     *
     * @param pathProject - path of the project 'organization/project'
     * @param version     - version of the requested content 'v1.0.1'
     * @return lookup response
     */
    @Override
    public Response lookupGoSumDb(String repoKey, String pathProject, String version) throws PackageException {
        String fileName = "lookup/" + pathProject + '@' + version;
        String path = "sumdb/sum.golang.org/" + GoUtils.encodeName(fileName);
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, path);

        log.debug("Executing virtual resolution for lookup at GoSumDb at {}/{}", repoKey, path);
        return packageHandlerService.virtualTraversal().<GoRepository>getFirstFoundResponseFromVirtual(packageDownloadContext, repoKey,
                (packageRepository, realRepoDef) -> packageRepository.lookupGoSumDb(realRepoDef.getKey(), pathProject, version)
        );
    }

    /**
     * Goes through the repositories (remote and local) to retrieve the requested SumDb tile.
     *
     * @param tileNumber - requested tile
     * @return tile response
     */
    @Override
    public Response goSumDbTile(String repoKey, String tileNumber) throws PackageException {
        String fileName = "tile/" + tileNumber;
        String path = "sumdb/sum.golang.org/" + GoUtils.encodeName(fileName);
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, path);

        log.debug("Executing virtual resolution for goSumDb tile at {}/{}", repoKey, path);
        return packageHandlerService.virtualTraversal().<GoRepository>getFirstFoundResponseFromVirtual(packageDownloadContext, repoKey,
                (packageRepository, realRepoDef) -> packageRepository.goSumDbTile(realRepoDef.getKey(), tileNumber)
        );
    }

    /**
     * Wraps given download resolution function with Go specific constraint validations on the project name.
     *
     * @param goExternalDependenciesHelper - project name resolution constraints helper
     * @param goDownloadFunc                        - resolution function to wrap
     * @return constraint validated download resolution function
     */
    private PackageRepositoryResolutionFunc<GoRepository, Response> wrapGoResolutionFunc(GoExternalDependenciesHelper goExternalDependenciesHelper, PackageRepositoryResolutionFunc<GoRepository, Response> goDownloadFunc) {
        return (packageRepository, realRepoDef) -> {
            goExternalDependenciesHelper.assertProjectNameAllowed(realRepoDef);
            return goDownloadFunc.resolve(packageRepository, realRepoDef);
        };
    }

    private GoExternalDependenciesHelper getGoExternalDependenciesHelper(String virtualRepoKey, String projectName) {
        return new GoExternalDependenciesHelper(packageHandlerService.systemPropsService(), packageHandlerService.configService(), virtualRepoKey, projectName);
    }
}
