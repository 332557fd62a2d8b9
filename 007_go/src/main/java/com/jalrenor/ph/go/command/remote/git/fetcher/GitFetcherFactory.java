/*
 * Picks the RemoteGitFetcher for a Go module request. It first resolves the module's repository
 * root: github.com paths are built directly when a system property allows it, and other paths come
 * from go-get metadata fetched through the remote repository. The root is then checked against the
 * repository's configured URL, and a fetcher subclass is chosen by matching provider prefixes.
 * Only the GITHUB VCS provider gets this far; any other provider raises a 400, and an unresolvable
 * path raises a 404.
 */
package com.jalrenor.ph.go.command.remote.git.fetcher;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.go.command.virtual.GoExternalDependenciesHelper;
import com.jalrenor.ph.go.model.GoGetImportPath;
import com.jalrenor.ph.go.utils.GoGetImportPathsReader;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

import static com.jalrenor.ph.go.model.GoGitProvider.CloudGoogleSource;
import static com.jalrenor.ph.go.model.GoGitProvider.Github;
import static com.jalrenor.ph.go.model.GoGitProvider.GoGoogleSource;
import static com.jalrenor.ph.go.model.GoGitProvider.Gopkgin;

@Slf4j
public class GitFetcherFactory {

    public static final String BITBUCKET_HOST = "bitbucket.org";
    public static final String GITHUB_HOST = "github.com";
    public static final String GO_GET_QUERY = "?go-get=1";

    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerArtifactoryConfigService configService;
    private final PackageHandlerSystemPropsService systemPropsService;
    private final PackageHandlerArtifactService artifactService;

    public GitFetcherFactory(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        this.configService = packageHandlerService.configService();
        this.systemPropsService = packageHandlerService.systemPropsService();
        this.artifactService = packageHandlerService.downloadService();
    }

    @Nonnull
    public RemoteGitFetcher getRemoteFetcher(String repoKey, String projectName, PhVcsGitConfiguration vcsGitConfiguration)
            throws PackageException {
        // The configured remote URL of the repository, used by getProjectDownloadPath to accept or
        // reject the resolved repository root.
        String remoteUrl = configService.getStringValue(repoKey, PackageDescriptorKey.URL, null);
        if (PhVcsGitProvider.GITHUB.equals(vcsGitConfiguration.getProvider())) {
            GoGetImportPath importPath = getProjectDownloadPath(repoKey, remoteUrl, projectName);
            // A null import path means that neither the github.com shortcut nor the go-get
            // metadata gave a result.
            if (importPath == null) {
                String msg = "Could not get a valid project source path for: " + projectName;
                log.debug(msg);
                throw new PackageException(HttpStatus.SC_NOT_FOUND, msg, msg);
            }
            String projectUrl = importPath.getRepoRoot();
            // The order of the checks matters: gopkg.in and go.googlesource prefixes are matched
            // on the repository root, the cloud Google source prefix on the import prefix, and
            // anything else gets a plain GithubFetcher.
            if (projectUrl.contains(Gopkgin.getPrefix())) {
                return new GoPkgInFetcher(packageHandlerService, projectUrl, PhVcsGitProvider.GITHUB);
            } else if (projectUrl.contains(GoGoogleSource.getPrefix())) {
                return new GoogleSourceFetcher(packageHandlerService, projectUrl, PhVcsGitProvider.GITHUB);
            } else if (importPath.getPrefix().contains(CloudGoogleSource.getPrefix())) {
                return new CloudGoogleSourceFetcher(packageHandlerService, projectUrl, PhVcsGitProvider.GITHUB);
            } else {
                return new GithubFetcher(packageHandlerService, projectUrl, PhVcsGitProvider.GITHUB);
            }
        }
        // Reached for every provider other than GITHUB.
        log.warn("VCS provider is unsupported for Go registry, only ARTIFACTORY or GITHUB are allowed.");
        String msg = "VCS configuration of " + repoKey + " repository is not supported";
        log.error(msg);
        throw new PackageException(HttpStatus.SC_BAD_REQUEST, msg, msg);
    }

    /**
     * Accepts the import path when its root contains the configured URL, or when that URL is a
     * GitHub one and the root or prefix belongs to a mirrored provider; any other path is refused
     * with 400.
     */
    private GoGetImportPath getProjectDownloadPath(String repoKey, String repoUrl, String projectName) throws PackageException {
        GoGetImportPath importPath = getPackageSourceDownloadUrls(repoKey, projectName);
        if (importPath == null) {
            return importPath;
        }
        if (importPath.getRepoRoot().contains(repoUrl) ||
                (repoUrl.contains(Github.getPrefix()) &&
                        (importPath.getRepoRoot().contains(GoGoogleSource.getPrefix()) ||
                                importPath.getRepoRoot().contains(Gopkgin.getPrefix()) ||
                                importPath.getPrefix().contains(CloudGoogleSource.getPrefix())
                        ))) {
            return importPath;
        }
        String msg = "Go project " + projectName + " is unsupported";
        throw new PackageException(HttpStatus.SC_BAD_REQUEST, msg, msg);
    }

    private GoGetImportPath getPackageSourceDownloadUrls(String repoKey, String projectName) {
        String[] projectPathParts = projectName.split("/");
        boolean skipGithubGetImportPath = systemPropsService.getBooleanValue("go.skip.github.get.import.path.request", true);
        if (skipGithubGetImportPath && projectPathParts.length > 2 && GITHUB_HOST.equals(projectPathParts[0])) {
            String prefix = String.join("/", projectPathParts[0], projectPathParts[1], projectPathParts[2]);
            String repoRoot = "https://" + prefix + ".git";
            return new GoGetImportPath(prefix, "git", repoRoot);
        }
        log.debug("Getting package source remote url");
        String externalLink = GoExternalDependenciesHelper.goGetImportUrl(projectName, projectPathParts);
        // Fetches the go-get metadata through the remote repository; any failure, including a
        // parse error, returns null, and getRemoteFetcher turns that into 404.
        try (CloseableHttpResponse response = artifactService.executeRemoteHttpRequest(repoKey, new HttpGet(externalLink))) {
            return GoGetImportPathsReader.getGoGetOneImportPaths(response.getEntity().getContent());
        } catch (Exception e) {
            log.error("Failed to parse go-get metadata at '{}' : {}", projectName, e.getMessage());
            log.debug("", e);
            return null;
        }
    }
}
