/*
 * Serves git-hosted remote repositories by listing their refs and downloading tag, branch, commit
 * and release archives, or single files, through the artifact service. Each public entry point
 * loads the repository's VCS configuration and builds a VcsInfo. It fetches and parses the remote
 * info/refs, which is cached on that VcsInfo, and finds the requested ref. It then builds a
 * provider-specific URL, and fetchResource turns that URL into a PackageDownloadContext. Failed
 * STASH/OLDSTASH archive downloads are retried with the other flavour by briefly changing the
 * configuration's provider. Single files come either from a provider file URL or from the full
 * archive, which is scanned, uploaded to the cache and then served.
 */
package com.jalrenor.ph.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.exception.PackagePatternAssertionException;
import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.vcs.VcsDownloadType;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.vcs.git.GitRef;
import com.jalrenor.ph.acl.vcs.git.GitRefs;
import com.jalrenor.ph.acl.vcs.git.parser.GitRefsParser;
import com.jalrenor.ph.acl.vcs.models.VcsInfo;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.util.PathUtils;
import com.jalrenor.ph.util.URIUtils;
import com.jalrenor.ph.util.ZipUtils;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.jfrog.common.archive.ArchiveType;

/**
 * Per-request state travels in VcsInfo, including the parsed refs. The PhVcsGitConfiguration from
 * getGitConfig is changed during the Bitbucket fallback and restored in a finally block.
 */
@Slf4j
public class PackageHandlerVcsServiceImpl implements PackageHandlerVcsService {

    /**
     * Scheme name placed before the Base64 credentials in the Authorization header built by
     * overrideBasicAuthAuthenticationIfNeeded.
     */
    private static final String BASIC_AUTH = "Basic";
    private static final String PATH_SEPARATOR = "/";
    /**
     * Bitbucket access tokens shorter than this get no Basic header at all. Tokens of 110
     * characters or more are sent with the "x-bitbucket-api-token-auth:" user part.
     */
    private static final int BITBUCKET_MAX_PASS_LEN = 110;

    private final PackageArtifactService artifactService;
    private final PackageRepoService repoService;
    private final PackageHandlerArtifactoryConfigService configService;
    private final PackageHandlerSecurityService securityService;
    private final PackageHandlerUploadService uploadService;
    /**
     * SLF4J template with one placeholder. Callers fill it with the exception message or a
     * response status description.
     */
    private static final String ERROR_MESSAGE = "Resource driven lookup has failed ({}), trying repository.zip approach...";

    /**
     * Appended after ".git" to form the refs discovery URL. For example, prefix + "acme/lib.git" +
     * this suffix.
     */
    private static final String REFS_PATH = "/info/refs?service=git-upload-pack";

    /**
     * The parameter order (uploadService before securityService) differs from the field order.
     * Callers must pass the arguments by position as declared here.
     */
    public PackageHandlerVcsServiceImpl(
        PackageArtifactService artifactService,
        PackageRepoService repoService,
        PackageHandlerArtifactoryConfigService configService,
        PackageHandlerUploadService uploadService,
        PackageHandlerSecurityService securityService
    ) {
        this.artifactService = artifactService;
        this.repoService = repoService;
        this.configService = configService;
        this.uploadService = uploadService;
        this.securityService = securityService;
    }

    /**
     * Returns the unparsed refs stream, so the caller must close it. No alternate site or cache
     * path is used, so the default refs path from PackageHandlerVcsServiceUtil applies.
     */
    @Override
    public InputStream getRefs(String repoKey, String org, String repo) throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(repoKey);
        VcsInfo vcsInfo = new VcsInfo(repoKey, org, repo, gitConfig.getProvider());
        return fetchGitRefsStream(vcsInfo, null, null);
    }

    /**
     * Every call builds a new VcsInfo, so the refs are fetched and parsed again. Dereference tags
     * are excluded.
     */
    @Override
    public Set<GitRef> getTags(String repoKey, String org, String repo) throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(repoKey);
        VcsInfo vcsInfo = new VcsInfo(repoKey, org, repo, gitConfig.getProvider());
        GitRefs gitRefs = fetchGitRefs(vcsInfo, null, true);
        return gitRefs.tags;
    }

    /**
     * Same fetch as getTags, but it returns the branch set of the parsed refs.
     */
    @Override
    public Set<GitRef> getBranches(String repoKey, String org, String repo) throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(repoKey);
        VcsInfo vcsInfo = new VcsInfo(repoKey, org, repo, gitConfig.getProvider());
        GitRefs gitRefs = fetchGitRefs(vcsInfo, null, true);
        return gitRefs.branches;
    }

    /**
     * Marks the VcsInfo as a tag (isTag true) so that later path and prefix choices use tag
     * folders and URLs.
     */
    @Override
    public Response downloadTag(String repoKey, String method, String org, String repo, final String tagName, String properties, String fileExt, String filepath, boolean excludeDereferenceTags)
        throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(repoKey);
        VcsInfo vcsInfo = new VcsInfo(repoKey, org, repo, tagName, properties, true, gitConfig.getProvider());
        return downloadTag(vcsInfo, method, fileExt, filepath, excludeDereferenceTags);
    }

    /**
     * Package-private overload that is also reused by downloadBranchTagIfNeeded when a single file
     * must be pulled out of the full archive. The extension is validated before any remote call,
     * so a bad extension fails with 400 without fetching refs. Refs already cached on vcsInfo are
     * reused, and in that case excludeDereferenceTags has no effect.
     */
    Response downloadTag(VcsInfo vcsInfo, String method, String fileExt, String filepath, boolean excludeDereferenceTags)
        throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(vcsInfo.getRepoKey());
        validateFileExt(filepath, fileExt, vcsInfo.getProvider());
        GitRefs gitRefs = fetchGitRefs(vcsInfo, null, excludeDereferenceTags);
        GitRef foundTag = findGitRef(gitRefs.tags, vcsInfo.getRefName());
        // The cache path comes from the resolved tag rather than the requested name. A request by
        // commit id therefore lands at the same path as a request by tag name.
        String tarballRepoPath = PackageHandlerVcsServiceUtil.tarballRepoPath(vcsInfo, foundTag, fileExt);

        // Uses the resolved tag name. A request such as "abc123" that matched a tag's commitId
        // downloads by that tag's name.
        String tagName = foundTag.name;
        String repo = vcsInfo.getRepo();
        // GitHub archive URLs need the fully qualified ref, so "v1.0" becomes "refs/tags/v1.0".
        // GOOGLESOURCE gets "tags/v1.0" instead. Other providers use the bare name.
        if (PhVcsGitProvider.GITHUB.equals(vcsInfo.getProvider())) {
            tagName = "refs/tags/" + tagName;
        }
        if (PhVcsGitProvider.GOOGLESOURCE.equals(vcsInfo.getProvider())) {
            tagName = "tags/" + tagName;
        }
        // GitLab addresses nested projects as one path segment, so "group/sub" becomes
        // "group%2Fsub". fetchResource then skips further encoding for GITLAB.
        if (PhVcsGitProvider.GITLAB.equals(vcsInfo.getProvider())) {
            repo = encodeRepoForUrl(repo);
        }
        String downloadUrl = gitConfig.buildRepositoryDownloadUrl(vcsInfo.getUserOrg(), repo, tagName, fileExt);
        try {
            return fetchResource(vcsInfo, method, downloadUrl, filepath, VcsDownloadType.TAG, tarballRepoPath);
        } catch (PackageException e) {
            log.debug("Download tag for {}:{}:{} failed. ", vcsInfo.getRepoKey(), vcsInfo.getRepo(), vcsInfo.getRefName(), e);
            return handleDownloadArchiveFallback(vcsInfo, filepath, foundTag.name, tarballRepoPath, VcsDownloadType.TAG, gitConfig, fileExt, e);
        }
    }

    @VisibleForTesting
    void validateFileExt(String filepath, String fileExt, PhVcsGitProvider provider) throws PackageException {
        if (StringUtils.isNotBlank(filepath) && !StringUtils.equals(fileExt, ArchiveType.ZIP.value())) {
            String message = "Subpath downloading is allowed on zip resources only.";
            log.warn(message);
            throw new PackageException(400, message, message);
        }
        if (provider == PhVcsGitProvider.GITHUBENTERPRISE && !fileExt.equals(ArchiveType.ZIP.value()) && !fileExt.equals(ArchiveType.TAR.value())) {
            String message = "GitHub Enterprise supports only tar/zip file extension for download.";
            log.warn(message);
            throw new PackageException(400, message, message);
        }
        if (provider == PhVcsGitProvider.GOOGLESOURCE && !fileExt.equals(ArchiveType.TARGZ.value())) {
            String message = "Google Source repository can only be downloaded as tar.gz archive.";
            log.warn(message);
            throw new PackageException(400, message, message);
        }
    }

    /**
     * Commits are downloaded by id, without fetching refs. The provider for validation comes from
     * the configuration because no VcsInfo exists yet.
     */
    @Override
    public Response downloadCommit(String repoKey, String method, @Nullable String downloadPath, String org, String repo, String commitId, String properties, String fileExt, VcsDownloadType vcsDownloadType)
        throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(repoKey);
        // Passes an empty filepath, so the subpath-requires-zip rule never applies to commit
        // downloads.
        validateFileExt("", fileExt, gitConfig.getProvider());
        String tarballPath;
        // Default cache path. For org "acme", repo "lib", commit "abc123", extension "zip" and
        // properties "a=1", it is "acme/lib/commits/abc123/lib-abc123.zip;a=1". Without
        // properties, the ";..." suffix is omitted.
        if (StringUtils.isBlank(downloadPath)) {
            String propsQuery = StringUtils.isNotBlank(properties) ? ";" + properties : "";
            tarballPath = String.join("/", org, repo, "commits", commitId, repo + "-" + commitId + "." + fileExt + propsQuery);
        } else {
            tarballPath = downloadPath;
        }

        VcsInfo vcsInfo = new VcsInfo(repoKey, org, repo, commitId, properties, false, gitConfig.getProvider());
        String downloadUrl;
        // For COMPOSER, the URL is the relative "ext/org/repo/commit". With the ARTIFACTORY
        // provider, fetchResource prefixes it with "vcs-dists/".
        if (VcsDownloadType.COMPOSER.equals(vcsDownloadType)) {
            downloadUrl = String.join("/", fileExt, org, repo, commitId);
        } else {
            downloadUrl = gitConfig.buildRepositoryDownloadUrl(org, repo, commitId, fileExt);
        }
        try {
            return fetchResource(vcsInfo, method, downloadUrl, null, vcsDownloadType, tarballPath);
        } catch (PackageException e) {
            log.debug("Download commit for " + repoKey + ":" + repo + ":" + commitId + " failed. ", e);
            return handleDownloadArchiveFallback(vcsInfo, null, commitId, tarballPath, vcsDownloadType, gitConfig, fileExt, e);
        }
    }

    /**
     * Branch requests are built with isTag false. downloadPath overrides the archive cache path,
     * and refsDownloadPath overrides the refs cache path.
     */
    @Override
    public Response downloadBranch(String repoKey, String method, @Nullable String downloadPath, @Nullable String refsDownloadPath, String userOrg, String repo, final String branchName, String properties, String fileExt, String filepath)
        throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(repoKey);
        VcsInfo vcsInfo = new VcsInfo(repoKey, userOrg, repo, branchName, properties, false, gitConfig.getProvider());
        return downloadBranch(vcsInfo, method, downloadPath, refsDownloadPath, fileExt, filepath);
    }

    /**
     * Mirrors downloadTag, but tags need GitHub's "refs/tags/" prefix and branches use the bare
     * name for GitHub. Only GOOGLESOURCE adds "heads/".
     */
    Response downloadBranch(VcsInfo vcsInfo, String method, String downloadPath, String refsDownloadPath, String fileExt, String filepath)
        throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(vcsInfo.getRepoKey());
        validateFileExt(filepath, fileExt, vcsInfo.getProvider());
        // refsDownloadPath applies only if vcsInfo has no cached refs yet. Otherwise the stored
        // refs are returned and the path is ignored.
        GitRefs gitRefs = fetchGitRefs(vcsInfo, refsDownloadPath, true);
        GitRef foundBranch = findGitRef(gitRefs.branches, vcsInfo.getRefName());
        // A blank downloadPath falls back to the path derived from the resolved branch and
        // extension.
        String tarballRepoPath = getTarballPath(vcsInfo, fileExt, foundBranch, downloadPath);

        String branch = foundBranch.name;
        String repo = vcsInfo.getRepo();
        if (PhVcsGitProvider.GOOGLESOURCE.equals(vcsInfo.getProvider())) {
            branch = "heads/" + branch;
        }
        if (PhVcsGitProvider.GITLAB.equals(vcsInfo.getProvider())) {
            repo = encodeRepoForUrl(repo);
        }
        String downloadUrl = gitConfig.buildRepositoryDownloadUrl(vcsInfo.getUserOrg(), repo, branch, fileExt);
        try {
            return fetchResource(vcsInfo, method, downloadUrl, filepath, VcsDownloadType.BRANCH, tarballRepoPath);
        } catch (PackageException e) {
            log.debug("Download branch for " + vcsInfo.getRepoKey() + ":" + vcsInfo.getRepo() + ":" + vcsInfo.getRefName() + " failed. ", e);
            // Uses the resolved branch name, so a lookup by commit id or by a blank name (the
            // default branch) retries with the real branch name.
            return handleDownloadArchiveFallback(vcsInfo, filepath, foundBranch.name, tarballRepoPath, VcsDownloadType.BRANCH, gitConfig, fileExt, e);
        }
    }

    /**
     * Chooses one of three routes. Providers with per-file URLs try that first, the ARTIFACTORY
     * provider asks the upstream for the file, and any other provider extracts the file from the
     * full branch archive.
     */
    @Override
    public Response downloadBranchFile(String repoKey, String method, String userOrg, String repo, String branchName, String properties, String fileExt, String filePath)
        throws PackageException {
        PhVcsGitProvider provider = getGitConfig(repoKey).getProvider();
        VcsInfo vcsInfo = new VcsInfo(repoKey, userOrg, repo, branchName, properties, false, provider);
        if (PackageHandlerVcsServiceUtil.isFileDownloadSupportedByProvider(provider)) {
            return downloadVcsFileForSupportedProvider(vcsInfo, filePath, method);
        } else if (PhVcsGitProvider.ARTIFACTORY.equals(provider)) {
            return downloadFileFromArtifactorySmartRemote(vcsInfo, filePath, method);
        }
        return downloadVcsFileFromSource(vcsInfo, filePath, method);
    }

    /**
     * Same dispatch as downloadBranchFile, with isTag true so that tag folders, prefixes and ref
     * sets are used downstream.
     */
    @Override
    public Response downloadTagFile(String repoKey, String method, String userOrg, String repo, String tagName, String properties, String fileExt, String filePath)
        throws PackageException {
        PhVcsGitProvider provider = getGitConfig(repoKey).getProvider();
        VcsInfo vcsInfo = new VcsInfo(repoKey, userOrg, repo, tagName, properties, true, provider);
        if (PackageHandlerVcsServiceUtil.isFileDownloadSupportedByProvider(provider)) {
            return downloadVcsFileForSupportedProvider(vcsInfo, filePath, method);
        } else if (PhVcsGitProvider.ARTIFACTORY.equals(provider)) {
            return downloadFileFromArtifactorySmartRemote(vcsInfo, filePath, method);
        }
        return downloadVcsFileFromSource(vcsInfo, filePath, method);
    }

    /**
     * Asks an upstream remote of the same kind for the file instead of resolving refs locally. No
     * refs are fetched here.
     */
    private Response downloadFileFromArtifactorySmartRemote(VcsInfo vcsInfo, String filePath, String method)
        throws PackageException {
        if (StringUtils.isBlank(filePath)) {
            String message = "File is mandatory in this context.";
            log.warn(message);
            throw new PackageException(400, message, message);
        }

        VcsDownloadType downloadType = vcsInfo.isTag() ? VcsDownloadType.TAG : VcsDownloadType.BRANCH;
        // The upstream action name matches the type of the local entry point, so the upstream
        // takes the same file-download route.
        String action = vcsInfo.isTag() ? "downloadTagFile" : "downloadBranchFile";

        String localPath = PackageHandlerVcsServiceUtil.tarballRepoPath(vcsInfo, filePath, downloadType, vcsInfo.getRefName());
        // The archive ref and the file are separated by "!". For example, tag "v1" in "acme/lib"
        // with file "src/a.txt" gives "downloadTagFile/acme/lib/v1!src/a.txt".
        String alternativeUrl = action + "/" + vcsInfo.getUserOrg() + "/" + vcsInfo.getRepo() + "/" + vcsInfo.getRefName() + "!" + filePath;

        PackageDownloadContext downloadContext = PackageDownloadContext
            .builder()
            .repoKey(vcsInfo.getRepoKey())
            .path(localPath)
            .alternativeUrl(alternativeUrl)
            .httpMethod(StringUtils.isNotBlank(method) ? method : "GET")
            .disableRedirect(false)
            .build();

        return artifactService.download(downloadContext);
    }

    /**
     * Only GITHUB supports releases. Any other provider gets a 400 before anything is fetched.
     */
    @Override
    public Response downloadRelease(String repoKey, String method, String userOrg, String repo, String releaseName, String properties, String fileExt)
        throws PackageException {
        PhVcsGitProvider vcsGitProvider = getGitConfig(repoKey).getProvider();
        if (PhVcsGitProvider.GITHUB.equals(vcsGitProvider)) {
            VcsInfo vcsInfo = new VcsInfo(repoKey, userOrg, repo, releaseName, properties, false, vcsGitProvider);
            return downloadVcsRelease(vcsInfo, fileExt, method);
        } else {
            String message = "release download isn't supported for this vcs provider";
            log.warn(message);
            throw new PackageException(400, message, message);
        }
    }

    /**
     * A TARGZ extension selects "tarball", and every other extension, including TAR, selects
     * "zipball". Any exception while resolving the version, building paths or fetching,
     * PackageException included, becomes a PackageNotFoundException that carries the original
     * message. VcsDownloadType.BRANCH is used for fetchResource.
     */
    private Response downloadVcsRelease(VcsInfo vcsInfo, String fileExt, String method) throws PackageNotFoundException {
        String tarType = fileExt.equals(ArchiveType.TARGZ.value()) ? "tarball" : "zipball";
        Response response;
        try {
            PhVcsGitConfiguration gitConfig = getGitConfig(vcsInfo.getRepoKey());
            String releaseVersion = PackageHandlerVcsServiceUtil.getReleaseVersion(vcsInfo, artifactService, repoService);
            String downloadUrl = gitConfig.buildReleaseDownloadUrl(vcsInfo.getUserOrg(), vcsInfo.getRepo(), releaseVersion, tarType);
            String tarballRepoPath = PackageHandlerVcsServiceUtil.getReleasePath(vcsInfo, PackageHandlerVcsServiceUtil.getFilePath(vcsInfo.getRepo(), releaseVersion, fileExt), releaseVersion);
            response = fetchResource(vcsInfo, method, downloadUrl, "", VcsDownloadType.BRANCH, tarballRepoPath);
        } catch (Exception e) {
            log.warn(ERROR_MESSAGE, e.getMessage());
            throw new PackageNotFoundException("Resource driven lookup has failed (" + e.getMessage() + ")");

        }
        // There is no archive fallback for releases. A response that the util flags for fallback
        // ends in a not-found exception instead.
        if (PackageHandlerVcsServiceUtil.requiresRepositoryZipFallback(response)) {
            logAndThrowPackageNotFoundException(response.getStatus());
        }

        return response;
    }

    /**
     * Always throws. 401 and 403 are logged only at debug level, so authentication failures do not
     * flood the warn log. Other statuses are logged at warn.
     */
    private void logAndThrowPackageNotFoundException(int status) throws PackageNotFoundException {
        String logMessage = "Resource driven lookup has failed with {} response status code.";
        if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
            log.debug(logMessage, status);
        } else {
            log.warn(logMessage, status);
        }

        throw new PackageNotFoundException("Resource driven lookup has failed , resource not found");
    }

    /**
     * First tries the provider's direct file URL. Any exception, including a missing ref from
     * getBranchTagName, or a response flagged for fallback, reroutes to downloadVcsFileFromSource,
     * which extracts the file from the full archive.
     */
    private Response downloadVcsFileForSupportedProvider(VcsInfo vcsInfo, String filePath, String method)
        throws PackageException {
        if (StringUtils.isBlank(filePath)) {
            String message = "File is mandatory in this context.";
            log.warn(message);
            throw new PackageException(400, message, message);
        }
        // The archive name for the repo and ref is used to derive the cleaned URL and file path
        // variants below.
        String zipFileName = PackageHandlerVcsServiceUtil.getZipFileName(vcsInfo.getRepo(), vcsInfo.getRefName());
        PhVcsGitConfiguration gitConfig = getGitConfig(vcsInfo.getRepoKey());
        String repo = vcsInfo.getRepo();
        String filePathUrl = filePath;
        // GitLab expects the file path as one encoded segment, so "dir/a.txt" becomes
        // "dir%2Fa.txt". The original filePath is still used for the cache paths.
        if (PhVcsGitProvider.GITLAB.equals(vcsInfo.getProvider())) {
            repo = encodeRepoForUrl(repo);
            filePathUrl = filePath.replace("/", "%2F");
        }

        Response response = null;
        try {
            String downloadUrl = gitConfig.buildResourceDownloadUrl(vcsInfo.getUserOrg(), repo, filePathUrl, vcsInfo.getRefName());
            String cleanDownloadUrl = PackageHandlerVcsServiceUtil.getCleanDownloadUrl(filePath, zipFileName, downloadUrl);
            String cleanFilePath = PackageHandlerVcsServiceUtil.getCleanFilePath(filePath, zipFileName);
            VcsDownloadType type = (vcsInfo.isTag()) ? VcsDownloadType.TAG : VcsDownloadType.BRANCH;
            // getBranchTagName resolves the ref through the refs cached on vcsInfo. A requested
            // commit id or blank name is stored under the real tag or branch name.
            String tarballRepoPath = PackageHandlerVcsServiceUtil.tarballRepoPath(vcsInfo, PackageHandlerVcsServiceUtil.getFilePath(filePath, cleanFilePath), type, getBranchTagName(vcsInfo));
            // An empty filepath is passed, so the whole resource at the chosen URL is returned and
            // no zip entry is selected.
            response = fetchResource(vcsInfo, method, PackageHandlerVcsServiceUtil.getDownloadUrl(downloadUrl, cleanDownloadUrl), "", type, tarballRepoPath);
        } catch (Exception e) {
            log.warn(ERROR_MESSAGE, e.getMessage());
            return downloadVcsFileFromSource(vcsInfo, filePath, method);
        }
        if (PackageHandlerVcsServiceUtil.requiresRepositoryZipFallback(response)) {
            log.warn(ERROR_MESSAGE, "VCS Response Status: " + response.getStatus());
            return downloadVcsFileFromSource(vcsInfo, filePath, method);
        }

        return response;
    }

    /**
     * Public variant that always excludes dereference tags.
     */
    @Override
    public GitRefs fetchGitRefs(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo, PhVcsGitProvider provider, @Nullable String alternateRemoteSiteUrl)
        throws PackageException {
        return fetchGitRefs(repoKey, alternateDownloadPath, userOrg, repo, provider, alternateRemoteSiteUrl, true);
    }

    /**
     * Builds a fresh VcsInfo, so this always fetches over the network and never uses a cache on
     * the caller's VcsInfo. The stream is closed by try-with-resources. A PackageException from
     * fetching passes through unchanged, while parse and other failures become a 404
     * PackageException.
     */
    private GitRefs fetchGitRefs(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo, PhVcsGitProvider provider, @Nullable String alternateRemoteSiteUrl, boolean excludeDereferenceTags)
        throws PackageException {
        VcsInfo vcsInfo = new VcsInfo(repoKey, userOrg, repo, provider);
        try (InputStream stream = fetchGitRefsStream(vcsInfo, alternateRemoteSiteUrl, alternateDownloadPath)) {
            return GitRefsParser.parse(stream, excludeDereferenceTags);
        } catch (PackageException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error parsing gitrefs for '" + repoKey + "/" + userOrg + "/" + repo + "': " + e.getMessage());
            log.debug("", e);
            throw new PackageException(404, "Unable to parse remote repository git refs response.", null);
        }
    }

    /**
     * Resolves the real ref name for vcsInfo. Ref lookup goes through the cached refs and throws
     * PackageNotFoundException when nothing matches.
     */
    private String getBranchTagName(VcsInfo vcsInfo) throws PackageException {
        GitRefs gitRefs = fetchGitRefs(vcsInfo, null, true);
        return findGitRef(vcsInfo.isTag() ? gitRefs.tags : gitRefs.branches, vcsInfo.getRefName()).name;
    }

    /**
     * Memoizes refs on vcsInfo. The first call's alternateDownloadPath and excludeDereferenceTags
     * decide the stored result, and every later call for the same VcsInfo reuses it.
     */
    private GitRefs fetchGitRefs(VcsInfo vcsInfo, @Nullable String alternateDownloadPath, boolean excludeDereferenceTags) throws PackageException {
        if (vcsInfo.getRefs() == null) {
            GitRefs refs = fetchGitRefs(
                vcsInfo.getRepoKey(),
                alternateDownloadPath,
                vcsInfo.getUserOrg(),
                vcsInfo.getRepo(),
                vcsInfo.getProvider(),
                null,
                excludeDereferenceTags
            );
            vcsInfo.setRefs(refs);
        }
        return vcsInfo.getRefs();
    }

    /**
     * Switches on the request's own provider. STASH retries as OLDSTASH and OLDSTASH retries as
     * STASH. Every other provider gets the original exception e rethrown.
     */
    private Response handleDownloadArchiveFallback(VcsInfo vcsInfo,
                                                   String filepath,
                                                   String foundRef,
                                                   String tarballRepoPath,
                                                   VcsDownloadType downloadType,
                                                   PhVcsGitConfiguration gitConfig,
                                                   String fileExt,
                                                   PackageException e)
        throws PackageException {
        Response response;
        // For Bitbucket (Stash) repositories, retry the download with the other Bitbucket provider flavour
        switch (vcsInfo.getProvider()) {
            case STASH:
                response = handleDownloadArchiveBitBucketFallback(vcsInfo, filepath, gitConfig, foundRef, fileExt, PhVcsGitProvider.OLDSTASH, downloadType, tarballRepoPath);
                break;
            case OLDSTASH:
                response = handleDownloadArchiveBitBucketFallback(vcsInfo, filepath, gitConfig, foundRef, fileExt, PhVcsGitProvider.STASH, downloadType, tarballRepoPath);
                break;
            default:
                throw e;
        }
        return response;
    }

    /**
     * Temporarily sets the shared configuration's provider to newProvider so that
     * buildRepositoryDownloadUrl produces the other Bitbucket URL form. The finally block restores
     * the provider from vcsInfo whether or not the retry succeeds. The remote caches at
     * tarballRepoPath are cleared before the retry.
     */
    private Response handleDownloadArchiveBitBucketFallback(VcsInfo vcsInfo, String filepath, PhVcsGitConfiguration gitConfig, String foundRefs, String fileExt, PhVcsGitProvider newProvider, VcsDownloadType downloadType, String tarballRepoPath) throws PackageException {
        gitConfig.setProvider(newProvider);
        try {
            repoService.removeFromRemoteRepoCaches(vcsInfo.getRepoKey(), tarballRepoPath, false);
            String downloadUrl = gitConfig.buildRepositoryDownloadUrl(vcsInfo.getUserOrg(), vcsInfo.getRepo(), foundRefs, fileExt);
            // The six-argument fetchResource passes an empty HTTP method, so the caller's method
            // is not carried into the retry. The warning below is logged only if this call returns
            // without throwing.
            Response response = fetchResource(vcsInfo.getRepoKey(), tarballRepoPath, downloadUrl, filepath, downloadType, gitConfig.getProvider());
            log.warn("Archive download request in remote repository '" + vcsInfo.getRepoKey() + "' failed to use '" + vcsInfo.getProvider().getPrettyText() + "' VCS provider. " +
                "Artifactory used '" + newProvider.getPrettyText() + "' VCS provider instead. Please change the VCS provider in the remote repository config menu.");
            return response;
        } finally {
            gitConfig.setProvider(vcsInfo.getProvider());
        }
    }

    /**
     * A non-blank alternateDownloadPath wins. Otherwise the path comes from the ref and extension.
     */
    private String getTarballPath(VcsInfo vcsInfo, String fileExt, GitRef foundBranch, @Nullable String alternateDownloadPath) {
        String tarballRepoPath;
        if (StringUtils.isBlank(alternateDownloadPath)) {
            tarballRepoPath = PackageHandlerVcsServiceUtil.tarballRepoPath(vcsInfo, foundBranch, fileExt);
        } else {
            tarballRepoPath = alternateDownloadPath;
        }
        return tarballRepoPath;
    }

    /**
     * Adapter for the Bitbucket retry. It carries only the repo key and the replacement provider,
     * and leaves the method empty so no HTTP method override is set.
     */
    private Response fetchResource(String repoKey, String path, String downloadUrl, String filepath, VcsDownloadType downloadType, PhVcsGitProvider provider)
        throws PackageException {
        VcsInfo vcsInfo = new VcsInfo(repoKey, "", "", provider);
        return fetchResource(vcsInfo, "", downloadUrl, filepath, downloadType, path);
    }

    /**
     * Builds and runs the download for one archive or resource. path is the local cache path, and
     * downloadUrl is relative to the remote's base. A non-blank filepath makes the context serve
     * that entry from the archive instead of the whole archive.
     */
    private Response fetchResource(VcsInfo vcsInfo, String method, String downloadUrl, String filepath, VcsDownloadType downloadType, String path)
        throws PackageException {
        log.debug("Downloading from '{}' with repoPath '{}/{}'", downloadUrl, vcsInfo.getRepoKey(), path);
        String alternativeUrl;
        if (PhVcsGitProvider.ARTIFACTORY.equals(vcsInfo.getProvider())) {
            // The switch expression over the enum must cover every constant, so a new
            // VcsDownloadType will not compile until a prefix is added here. For example, TAG with
            // "acme/lib/v1.zip" gives "downloadTag/acme/lib/v1.zip".
            String prefix = switch (downloadType) {
                case TAG -> "downloadTag/";
                case BRANCH -> "downloadBranch/";
                case COMMIT -> "downloadCommit/";
                case COMPOSER -> "vcs-dists/";
            };
            alternativeUrl = prefix + downloadUrl;
        } else {
            alternativeUrl = downloadUrl;
        }
        String zipResourcePath = null;
        if (StringUtils.isNotBlank(filepath)) {
            log.debug("Downloading '{}' from the zip '{}'", filepath, path);
            zipResourcePath = filepath;
        }

        PackageDownloadContext downloadContext = PackageDownloadContext
            .builder()
            .repoKey(vcsInfo.getRepoKey())
            .path(path)
            .alternativeUrl(alternativeUrl)
            .zipResourcePath(zipResourcePath)
            .build();
        // GitLab URLs already contain "%2F" from encodeRepoForUrl. Skipping encoding keeps that
        // sequence from being encoded again.
        if (PhVcsGitProvider.GITLAB.equals(vcsInfo.getProvider())) {
            downloadContext.setSkipEncoding(true);
        }
        // Provider-defined headers are added so that they can be delegated to the remote call.
        if (vcsInfo.getProvider().getHeaders() != null && vcsInfo.getProvider().getHeaders().size() > 0) {
            vcsInfo.getProvider().getHeaders().forEach(downloadContext::addHeaderEligibleForDelegation);
        }
        // Only a non-blank method overrides the context's HTTP method.
        if (StringUtils.isNotBlank(method)) {
            downloadContext.setHttpMethod(method);
        }
        downloadContext.enableRedirect();
        return artifactService.download(downloadContext);
    }

    /**
     * Fetches the raw info/refs stream. STASH repositories are first checked through the REST API.
     * With a repo, the URL is prefix + "acme/lib.git" + REFS_PATH, and with a blank repo it is
     * prefix + "acme.git" + REFS_PATH. The ARTIFACTORY provider instead uses "refs/acme/lib" on
     * the upstream remote.
     */
    private InputStream fetchGitRefsStream(VcsInfo vcsInfo, @Nullable String alternateRemoteSiteUrl, @Nullable String alternateDownloadPath)
        throws PackageException {
        String baseUrl = repoService.getRemoteRepoBaseUrl(vcsInfo.getRepoKey());
        if (PhVcsGitProvider.STASH.equals(vcsInfo.getProvider())) {
            verifyStashRepoExists(vcsInfo, baseUrl);
        }
        String remoteGitRefsUrl = (StringUtils.isNotBlank(vcsInfo.getRepo())) ? vcsInfo.getProvider().getRefsPrefix() + vcsInfo.getUserOrg()
            + "/" + vcsInfo.getRepo() + ".git" + REFS_PATH : vcsInfo.getProvider().getRefsPrefix() + vcsInfo.getUserOrg() + ".git" + REFS_PATH;
        String gitRefsPath = PackageHandlerVcsServiceUtil.getRefsDownloadPath(alternateDownloadPath, vcsInfo.getUserOrg(), vcsInfo.getRepo());
        if (PhVcsGitProvider.ARTIFACTORY.equals(vcsInfo.getProvider())) {
            remoteGitRefsUrl = "refs/" + vcsInfo.getUserOrg() + "/" + vcsInfo.getRepo();
        }
        PackageDownloadContext downloadContext = new PackageDownloadContext(vcsInfo.getRepoKey(), gitRefsPath, remoteGitRefsUrl);
        // GitLab and Bitbucket get a Basic auth header built from the configured access token
        overrideBasicAuthAuthenticationIfNeeded(vcsInfo, downloadContext);
        if (alternateRemoteSiteUrl != null) {
            downloadContext.setOverrideRemoteSiteUrl(alternateRemoteSiteUrl);
        }
        // The refs endpoint is always requested with GET, even for HEAD callers.
        downloadContext.setReplaceHeadRequestWithGet(true);
        try {
            return artifactService.getStream(downloadContext);
        } catch (PackagePatternAssertionException e) {
            throw e;
        } catch (PackageException e) {
            if (e.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new PackageException(HttpURLConnection.HTTP_NOT_FOUND, "Remote git refs at '" +
                    PathUtils.trimTrailingSlashes(baseUrl) + "/" + remoteGitRefsUrl + "' not found", "not found");
            }
            throw e;
        }
    }

    /**
     * For GitLab and Bitbucket, adds a Basic auth header built from the configured access token.
     */
    private void overrideBasicAuthAuthenticationIfNeeded(VcsInfo vcsInfo, PackageDownloadContext downloadContext) {
        if (!PhVcsGitProvider.BITBUCKET.equals(vcsInfo.getProvider()) && !PhVcsGitProvider.GITLAB.equals(vcsInfo.getProvider())) {
            return;
        }

        // The token comes from the repository's PASSWORD setting. It may be encrypted, so it is
        // passed through decryptIfNeeded before use.
        String accessToken = configService.getStringValue(vcsInfo.getRepoKey(), PackageDescriptorKey.PASSWORD, null);
        if (StringUtils.isBlank(accessToken)) {
            log.debug("No access token configured for repo '{}'", vcsInfo.getRepoKey());
            return;
        }

        // GitLab always uses the user part "_:". Bitbucket uses it only for tokens of at least
        // BITBUCKET_MAX_PASS_LEN characters. A GitLab token "t" becomes "Basic " + Base64("_:t").
        String user = switch (vcsInfo.getProvider()) {
            case GITLAB    -> "_:";
            case BITBUCKET -> (accessToken.length() < BITBUCKET_MAX_PASS_LEN) ? null : "x-bitbucket-api-token-auth:";
            default        -> null;
        };

        // A null user means this provider and token length get no Basic header, so the request
        // proceeds with whatever authentication the context already has.
        if (StringUtils.isBlank(user)) {
            return;
        }

        try {
            String token = securityService.decryptIfNeeded(accessToken);
            if (StringUtils.isNotBlank(token)) {
                String basic = Base64.getEncoder().encodeToString((user + token)
                    .getBytes(StandardCharsets.UTF_8));
                downloadContext.addHeaderEligibleForDelegation(HttpHeaders.AUTHORIZATION, BASIC_AUTH + " " + basic);
            }
        } catch (Exception e) {
            log.warn("Failed to decrypt or process VCS access token for repo '{}': {}",
                vcsInfo.getRepoKey(), e.getMessage());
        }
    }

    /**
     * Calls the Bitbucket Server REST API at base + "rest/api/1.0/projects/acme/repos/lib". Any
     * non-200 status becomes a 404 PackageException. An IOException is only logged at debug, and
     * the refs fetch then goes ahead.
     */
    private void verifyStashRepoExists(VcsInfo vcsInfo, String repoBaseUrl) throws PackageException {
        String baseUri = PathUtils.addTrailingSlash(repoBaseUrl);
        HttpGet get = new HttpGet(URIUtils.encodeQuery(baseUri + "rest/api/1.0/projects/" + vcsInfo.getUserOrg() + "/repos/" + vcsInfo.getRepo()));
        try (CloseableHttpResponse response = artifactService.executeRemoteHttpRequest(vcsInfo.getRepoKey(), get)) {
            int responseCode = response.getStatusLine().getStatusCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                log.debug("Stash repo doesn't exists: {}", response.getStatusLine());
                throw new PackageException(HttpURLConnection.HTTP_NOT_FOUND, "Remote git refs could not be found, stash repo doesn't exist", null);
            }
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Downloads the full branch or tag archive first, which also stores it at the archive cache
     * path. It then re-reads that archive as a stream to extract filePath. GOOGLESOURCE archives
     * are only available as TARGZ, so the archive extension differs for that provider.
     */
    private Response downloadVcsFileFromSource(VcsInfo vcsInfo, String filePath, String method) throws PackageException {
        if (StringUtils.isBlank(filePath)) {
            String message = "File is mandatory in this context.";
            log.warn(message);
            throw new PackageException(400, message, message);
        }
        String errMessage = String.format("Something went wrong while trying to download %s from %s/%s/%s", filePath, vcsInfo.getUserOrg(), vcsInfo.getRepo(), vcsInfo.getRefName());
        String ext = PhVcsGitProvider.GOOGLESOURCE.equals(vcsInfo.getProvider()) ? ArchiveType.TARGZ.value() : ArchiveType.ZIP.value();
        // The download Response is closed by try-with-resources before it is returned. Only its
        // status is used, because the archive is read again through getStream.
        try (Response downloadGitRefResponse = downloadBranchTagIfNeeded(vcsInfo, ext, method)) {
            if (downloadGitRefResponse.getStatus() != 200) {
                throw new PackageException(downloadGitRefResponse.getStatus(), errMessage, errMessage);
            }
            return downloadFileFromArchiveInputStream(vcsInfo, filePath, ext);
        } catch (PackageException e) {
            log.error(errMessage, e);
            throw e;
        }
    }

    /**
     * Writes the extracted file to its own cache path, for example "acme/lib/tags/v1/src/a.txt"
     * for tag "v1" and file "src/a.txt". The archive is read from getFullPath, the path under
     * which the preceding downloadTag or downloadBranch stored it. After uploading, it clears the
     * remote caches for that path and serves the file through a plain download at that path.
     */
    private Response downloadFileFromArchiveInputStream(VcsInfo vcsInfo, String filePath, String ext) throws PackageException {
        String folder = vcsInfo.isTag() ? "tags" : "branches";
        String path = String.join(PATH_SEPARATOR, vcsInfo.getUserOrg(), vcsInfo.getRepo(), folder, vcsInfo.getRefName(), filePath);
        String remoteGitRefsUrl = getRemoteGitRefsUrl(vcsInfo);
        PackageDownloadContext downloadStreamContext = new PackageDownloadContext(vcsInfo.getRepoKey(), getFullPath(vcsInfo, ext), remoteGitRefsUrl);
        if (PhVcsGitProvider.GITLAB.equals(vcsInfo.getProvider())) {
            downloadStreamContext.setSkipEncoding(true);
        }
        try (InputStream stream = artifactService.getStream(downloadStreamContext)) {
            // A missing entry throws PackageNotFoundException, which is not an IOException, so it
            // propagates out of the try instead of reaching the catch.
            if (!findFileInArchiveStreamAndUpload(stream, path, filePath, ext, vcsInfo)) {
                throw new PackageNotFoundException(String.format("%s not found", filePath));
            }
        } catch (IOException e) {
            log.debug("Failed to download stream for repo key {} and path {}", vcsInfo.getRepoKey(), path, e);
        }
        repoService.removeFromRemoteRepoCaches(vcsInfo.getRepoKey(), path, false);
        PackageDownloadContext downloadFileContext = new PackageDownloadContext(vcsInfo.getRepoKey(), path);
        return artifactService.download(downloadFileContext);
    }

    private String getRemoteGitRefsUrl(VcsInfo vcsInfo) throws PackageException {
        String baseUrl = repoService.getRemoteRepoBaseUrl(vcsInfo.getRepoKey());
        String prefix = vcsInfo.isTag() ? "downloadTag" : "downloadBranch";
        return String.join(PATH_SEPARATOR, baseUrl, prefix, vcsInfo.getUserOrg(), vcsInfo.getRepo(), vcsInfo.getRefName());
    }

    /**
     * Walks the entries in archive order and stops at the first readable entry whose name matches.
     * At that point the archive stream is positioned on that entry's data, so passing the
     * ArchiveInputStream uploads only that file. Returns false if no entry matches. An IOException
     * becomes a 400 PackageException.
     */
    public boolean findFileInArchiveStreamAndUpload(InputStream stream, String path, String file, String ext, VcsInfo vcsInfo) throws PackageException {
        try (ArchiveInputStream archive = ZipUtils.convertToArchiveInputStream(stream, ext)) {
            ArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (isEntryNameValid(entry.getName(), file, vcsInfo) && archive.canReadEntryData(entry)) {
                    uploadService.uploadToVirtualOrRemoteCache(vcsInfo.getRepoKey(), path, archive);
                    return true;
                }
            }
        } catch (IOException e) {
            throw new PackageException(400, e.getMessage(), e.getMessage(), e);
        }
        return false;
    }

    /**
     * Compares case-insensitively, both with the archive's root folder stripped and against the
     * full entry name. For example, with prefix "acme-lib-abc/", the entry
     * "acme-lib-abc/src/A.txt" matches file "src/a.txt".
     */
    private boolean isEntryNameValid(String entryFullName, String fileName, VcsInfo vcsInfo) throws PackageException {
        String prefixToRemove = getPrefixToRemoveFromZipFileName(vcsInfo);
        String entryName = StringUtils.removeStart(entryFullName, prefixToRemove);
        return StringUtils.equalsIgnoreCase(entryName, fileName) ||
               StringUtils.equalsIgnoreCase(entryFullName, fileName);
    }

    @VisibleForTesting
    String getPrefixToRemoveFromZipFileName(VcsInfo vcsInfo) throws PackageException {
        if (PhVcsGitProvider.GITHUBENTERPRISE.equals(vcsInfo.getProvider())) {
            GitRef foundRef = vcsInfo.isTag() ?
                findGitRef(vcsInfo.getRefs().tags, vcsInfo.getRefName()) :
                findGitRef(vcsInfo.getRefs().branches, vcsInfo.getRefName());
            return String.join("-", vcsInfo.getUserOrg(), vcsInfo.getRepo(), foundRef.commitId) + PATH_SEPARATOR;
        }
        return PackageHandlerVcsServiceUtil.getZipFileName(vcsInfo.getRepo(), vcsInfo.getRefName());
    }

    /**
     * Always downloads the archive, through the same paths as the public tag and branch downloads.
     * Tags exclude dereference tags, the empty filepath selects the whole archive, and branches
     * use no override paths.
     */
    private Response downloadBranchTagIfNeeded(VcsInfo vcsInfo, String ext, String method) throws PackageException {
        if (vcsInfo.isTag()) {
            return downloadTag(vcsInfo, method, ext, "", true);
        } else {
            return downloadBranch(vcsInfo, method, null, null, ext, "");
        }
    }

    @VisibleForTesting
    String getFullPath(VcsInfo vcsInfo, String ext) throws PackageException {
        GitRefs gitRefs = fetchGitRefs(vcsInfo, null, true);
        GitRef foundRef = vcsInfo.isTag() ?
            findGitRef(gitRefs.tags, vcsInfo.getRefName()) :
            findGitRef(gitRefs.branches, vcsInfo.getRefName());
        return getTarballPath(vcsInfo, ext, foundRef, null);
    }

    @Override
    public PhVcsGitConfiguration getGitConfig(String repoKey)
        throws PackageRepoDescriptorException {
        return configService.getVcsConfigOfRemoteRepo(repoKey);
    }

    @Override
    public GitRef getGitRef(String repoKey, String userOrg, String repo, String tagName, boolean excludeDereferenceTags) throws PackageException {
        PhVcsGitConfiguration gitConfig = getGitConfig(repoKey);
        GitRefs gitRefs = fetchGitRefs(repoKey, null, userOrg, repo, gitConfig.getProvider(), null, excludeDereferenceTags);
        return findGitRef(gitRefs.tags, tagName);
    }

    /**
     * A blank refName selects the first ref flagged as the default branch. Otherwise a ref matches
     * on its name or its commitId, so "abc123" finds a tag pointing at that commit. When several
     * refs match, the set's iteration order decides which one is returned. No match throws
     * PackageNotFoundException.
     */
    GitRef findGitRef(Set<GitRef> refs, @Nullable final String refName) throws PackageException {
        Predicate<GitRef> predicate = input -> StringUtils.isBlank(refName) ? input.isDefaultBranch :
            StringUtils.equals(input.name, refName) || StringUtils.equals(input.commitId, refName);

        return refs
            .stream()
            .filter(predicate)
            .findFirst()
            .orElseThrow(() -> new PackageNotFoundException("Unable to find ref name '" + refName + "'"));
    }

    /**
     * Encodes only slashes. For example, "group/sub" becomes "group%2Fsub", and every other
     * character is left as is.
     */
    public static String encodeRepoForUrl(String repo) {
        return repo.replace("/", "%2F");
    }

}
