/*
 * Serves Go module requests for a remote repository and picks, per request, a registry-backed or a
 * git-backed command from the repository's VCS configuration. Each pull first normalizes the
 * version, reads the configuration through getGitProvider, and then either goes to a registry
 * command or builds a RemoteGitFetcher and passes it to the matching git command. When the remote
 * is offline, latest-version and list requests go instead to local commands run against the
 * remote's cache repository. Publishing is always refused, and the checksum database calls go to
 * RemoteGoSumDbCommand with the configured provider.
 */
package com.jalrenor.ph.go.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.go.command.local.LocalListCommand;
import com.jalrenor.ph.go.command.local.LocalPullLatestInfoCommand;
import com.jalrenor.ph.go.command.remote.RemoteGoSumDbCommand;
import com.jalrenor.ph.go.command.remote.git.RemoteGitLatestCommand;
import com.jalrenor.ph.go.command.remote.git.RemoteGitListCommand;
import com.jalrenor.ph.go.command.remote.git.RemoteGitPullGoArchiveCommand;
import com.jalrenor.ph.go.command.remote.git.RemoteGitPullInfoCommand;
import com.jalrenor.ph.go.command.remote.git.RemoteGitPullModCommand;
import com.jalrenor.ph.go.command.remote.git.fetcher.GitFetcherFactory;
import com.jalrenor.ph.go.command.remote.git.fetcher.RemoteGitFetcher;
import com.jalrenor.ph.go.command.remote.registry.RemoteRegistryLatestCommand;
import com.jalrenor.ph.go.command.remote.registry.RemoteRegistryListCommand;
import com.jalrenor.ph.go.command.remote.registry.RemoterRegistryPullGoArchiveCommand;
import com.jalrenor.ph.go.command.remote.registry.RemoterRegistryPullInfoCommand;
import com.jalrenor.ph.go.command.remote.registry.RemoterRegistryPullModCommand;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;

@Slf4j
public class GoRemoteRepository implements GoRepository, PackageRemoteRepository {

    private final PackageHandlerService packageHandlerService;
    /**
     * Both services are taken once from the handler service at construction and reused on every
     * request.
     */
    private final PackageHandlerArtifactoryConfigService configService;
    private final PackageHandlerRepositoryService repositoryService;

    public GoRemoteRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.configService = packageHandlerService.configService();
        this.repositoryService = packageHandlerService.repositoryService();
    }

    @Override
    public Response pullArchive(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException {

        // The version is normalized before the branch, so registry and git commands get the same
        // form of it.
        version = GoUtils.normalizeName(version);

        // Throws a 400 PackageException when the configuration or its provider is missing, so no
        // command runs for a repository without VCS configuration.
        PhVcsGitConfiguration vcsGitConfiguration = getGitProvider(repoKey);

        // Only the one registry provider constant takes this branch; every other provider goes
        // down the git fetcher path.
        if (isRemoteRegistryConfiguration(vcsGitConfiguration)) {
            return new RemoterRegistryPullGoArchiveCommand(packageHandlerService).pullArchive(
                    repoKey,
                    projectName,
                    version
            );
        }

        // GitFetcherFactory picks the fetcher from the repository key, project name and
        // configuration, and the git command uses that fetcher for its remote reads.
        RemoteGitFetcher remoteGitFetcher = getRemoteGitFetcher(repoKey, projectName, vcsGitConfiguration);

        return new RemoteGitPullGoArchiveCommand(packageHandlerService, remoteGitFetcher).pullArchive(
                repoKey,
                projectName,
                version
        );

    }

    @Override
    public Response pullModFile(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException {

        version = GoUtils.normalizeName(version);

        PhVcsGitConfiguration vcsGitConfiguration = getGitProvider(repoKey);

        if (isRemoteRegistryConfiguration(vcsGitConfiguration)) {
            // The request's HTTP method is forwarded to both mod commands, which the archive and
            // info pulls do not receive.
            return new RemoterRegistryPullModCommand(packageHandlerService).pullMod(
                    repoKey,
                    projectName,
                    version,
                    httpRequest.getMethod()
            );
        }

        RemoteGitFetcher remoteGitFetcher = getRemoteGitFetcher(repoKey, projectName, vcsGitConfiguration);

        return new RemoteGitPullModCommand(packageHandlerService, remoteGitFetcher).pullModFile(
                repoKey,
                projectName,
                version,
                httpRequest.getMethod()
        );
    }

    @Override
    public Response pullInfo(String repoKey, String projectName, String version, HttpServletRequest httpRequest)
            throws PackageException {

        version = GoUtils.normalizeName(version);

        PhVcsGitConfiguration vcsGitConfiguration = getGitProvider(repoKey);

        if (isRemoteRegistryConfiguration(vcsGitConfiguration)) {
            return new RemoterRegistryPullInfoCommand(packageHandlerService).pullInfo(
                    repoKey,
                    projectName,
                    version
            );
        }

        RemoteGitFetcher remoteGitFetcher = getRemoteGitFetcher(repoKey, projectName, vcsGitConfiguration);

        return new RemoteGitPullInfoCommand(packageHandlerService, remoteGitFetcher).pullInfo(
                repoKey,
                projectName,
                version
        );
    }

    @Override
    public Response pullLatestVersionInfo(String repoKey, String projectName, HttpServletRequest httpRequest)
            throws PackageException {

        // The offline check comes before the configuration is read, so an offline remote answers
        // from its cache repository even when its VCS configuration is missing.
        if (repositoryService.isRemoteRepoOffline(repoKey)) {
            String cachedRepoKey = repositoryService.getRemoteCacheRepoKey(repoKey);
            return new LocalPullLatestInfoCommand(packageHandlerService).pullLatestVersionInfo(
                    cachedRepoKey,
                    projectName
            );
        }

        PhVcsGitConfiguration vcsGitConfiguration = getGitProvider(repoKey);

        if (isRemoteRegistryConfiguration(vcsGitConfiguration)) {
            return new RemoteRegistryLatestCommand(packageHandlerService).pullLatestVersion(
                    repoKey,
                    projectName,
                    httpRequest.getMethod()
            );
        }

        RemoteGitFetcher remoteGitFetcher = getRemoteGitFetcher(repoKey, projectName, vcsGitConfiguration);

        return new RemoteGitLatestCommand(packageHandlerService, remoteGitFetcher).pullLatestVersionInfo(
                repoKey,
                projectName
        );
    }

    @Override
    public String listModuleVersions(String repoKey, String projectName, HttpServletRequest httpRequest)
            throws PackageException {

        // Same offline fallback as for the latest version: the versions are listed from what the
        // cache repository already holds.
        if (repositoryService.isRemoteRepoOffline(repoKey)) {
            String cachedRepoKey = repositoryService.getRemoteCacheRepoKey(repoKey);
            return new LocalListCommand(packageHandlerService).listModuleVersions(
                    cachedRepoKey,
                    projectName
            );
        }

        // Neither list nor latest normalizes anything, so the project name reaches the commands as
        // given.
        PhVcsGitConfiguration vcsGitConfiguration = getGitProvider(repoKey);

        if (isRemoteRegistryConfiguration(vcsGitConfiguration)) {
            return new RemoteRegistryListCommand(packageHandlerService).pullListOfVersions(
                    repoKey,
                    projectName,
                    httpRequest.getMethod()
            );
        }

        RemoteGitFetcher remoteGitFetcher = getRemoteGitFetcher(repoKey, projectName, vcsGitConfiguration);

        return new RemoteGitListCommand(packageHandlerService, remoteGitFetcher).listModuleVersions(
                repoKey,
                projectName
        );
    }

    @Override
    public Response putOrUpdateArchive(String repoKey, String path, HttpServletRequest httpRequest) {
        // Go remotes take no uploads: every publish attempt logs a warning and ends in a
        // BadRequestException, which maps to HTTP 400.
        log.warn("Unable to update/publish a go package into a remote repository '{}'.", repoKey);
        throw new BadRequestException("Unable to publish go package into a remote repository.");
    }

    /**
     * Replaces the interface default, which is always 404: the answer is 200 when
     * RemoteGoSumDbCommand reports support for this repository and provider, and 404 otherwise.
     */
    @Override
    public Response isGoSumDbSupported(String repoKey) throws PackageException {
        // getGitProvider runs first, so a repository without VCS configuration fails with 400, not
        // 404.
        PhVcsGitProvider vcsGitProvider = getGitProvider(repoKey).getProvider();
        if (new RemoteGoSumDbCommand(packageHandlerService).isGoSumDbSupported(repoKey, vcsGitProvider)) {
            return Response.ok().build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Lookup and tile requests pass the configured provider and return the command's response
     * unchanged.
     */
    @Override
    public Response lookupGoSumDb(String repoKey, String projectName, String version) throws PackageException {
        PhVcsGitProvider vcsGitProvider = getGitProvider(repoKey).getProvider();
        return new RemoteGoSumDbCommand(packageHandlerService).lookupGoSumDb(repoKey, projectName, version, vcsGitProvider);
    }

    @Override
    public Response goSumDbTile(String repoKey, String tile) throws PackageException {
        PhVcsGitProvider vcsGitProvider = getGitProvider(repoKey).getProvider();
        return new RemoteGoSumDbCommand(packageHandlerService).goSumDbTile(repoKey, tile, vcsGitProvider);
    }

    /**
     * A descriptor read failure is logged, with the stack trace only at debug level, and then ends
     * in the same 400 error as a missing configuration or provider. As a result this method never
     * returns null, and what it returns always has a non-null provider.
     */
    private PhVcsGitConfiguration getGitProvider(String repoKey) throws PackageException {
        PhVcsGitConfiguration vcsGitConfiguration = null;
        try {
            vcsGitConfiguration = configService.getVcsConfigOfRemoteRepo(repoKey);
        } catch (PackageRepoDescriptorException e) {
            log.error("Failed to read VCS configuration with an error: {}", e.getMessage());
            log.debug("", e);
        }
        if (vcsGitConfiguration == null || vcsGitConfiguration.getProvider() == null) {
            throw new PackageException(
                    HttpStatus.SC_BAD_REQUEST,
                    "Failed to read VCS configuration of repo " + repoKey,
                    ""
            );
        }
        return vcsGitConfiguration;
    }

    /**
     * A new factory is built on each call, so no fetcher is reused between requests.
     */
    private RemoteGitFetcher getRemoteGitFetcher(String repoKey, String projectName, PhVcsGitConfiguration vcsGitConfiguration) throws PackageException {
        return new GitFetcherFactory(packageHandlerService).getRemoteFetcher(
                repoKey,
                projectName,
                vcsGitConfiguration
        );
    }

    /**
     * Replaces the interface's empty default: every call rejects direct use of this remote with a
     * 400 whose message tells the client to reach it through a Go virtual repository.
     */
    @Override
    public void assertRemoteRepoBlock(String repoKey) throws PackageException {
        String remoteMessage = repoKey + " remote repository cannot be used without a virtual repository. To use this remote repository for caching, please add it to a Go virtual repository.";
        throw new PackageException(HttpStatus.SC_BAD_REQUEST, remoteMessage, remoteMessage);
    }

    /**
     * Compares enum constants by identity; the configurations passed in here come from
     * getGitProvider, which never returns null.
     */
    public boolean isRemoteRegistryConfiguration(PhVcsGitConfiguration vcsGitConfiguration) {
        return PhVcsGitProvider.ARTIFACTORY == vcsGitConfiguration.getProvider();
    }
}
