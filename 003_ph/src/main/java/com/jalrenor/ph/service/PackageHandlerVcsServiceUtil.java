/*
 * Holds path and URL helpers for VCS-backed package repos, plus a few calls that fetch data
 * remotely. Tarball and release paths take the form userOrg/[repo]/folder/marker/file, and any
 * VcsInfo properties are appended after ";" to the last segment. The getClean* helpers strip the
 * "repo-branch/" zip prefix and return null when the path lacks it, so the two-argument
 * getFilePath and getDownloadUrl then fall back to the original value. getReleaseVersion resolves
 * "latest" by fetching and parsing latestRelease.json through fetchGitLatestRelease, and
 * findGitRef matches a ref by name or commit id.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Iterables;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.vcs.VcsDownloadType;
import com.jalrenor.ph.acl.vcs.VcsUrlBuilder;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.vcs.git.GitRef;
import com.jalrenor.ph.acl.vcs.git.release.PhGithubLatestRelease;
import com.jalrenor.ph.acl.vcs.models.VcsInfo;
import com.jalrenor.ph.util.HttpUtils;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.JsonUtils;

@UtilityClass
@Slf4j
public class PackageHandlerVcsServiceUtil {

    private static final String PATH_SEPARATOR = "/";
    private static final String LATEST = "latest";
    private static final String RELEASES = "releases";
    /**
     * Zip prefix: repo "lib" with branch "main" gives "lib-main/".
     */
    private static final String ZIP_FILE_FORMAT = "%s-%s/";

    /**
     * Returns cleanFilePath unless it is null or blank, which matches getCleanFilePath returning
     * null when nothing was stripped.
     */
    public String getFilePath(String filePath, String cleanFilePath) {
        return StringUtils.isBlank(cleanFilePath)
                ? filePath
                : cleanFilePath;
    }

    /**
     * For example, ("lib", "main", "zip") gives "lib-main.zip".
     */
    public String getFilePath(String repo, String branchName, String fileExt) {
        return repo + "-" + branchName + "." + fileExt;
    }

    /**
     * Any type other than TAG, null included, maps to "branches". For example, userOrg "acme",
     * repo "lib", properties "a=1", TAG, marker "v1" and file "lib-v1.tgz" give
     * "acme/lib/tags/v1/lib-v1.tgz;a=1", and a blank repo drops the "lib/" segment.
     */
    public String tarballRepoPath(VcsInfo vcsInfo, String filePath, VcsDownloadType type, String marker) {
        String folder = type == VcsDownloadType.TAG ? "tags" : "branches";
        String propsQuery = StringUtils.isNotBlank(vcsInfo.getProperties()) ? ";" + vcsInfo.getProperties() : StringUtils.EMPTY;
        return StringUtils.isBlank(vcsInfo.getRepo())
                ? buildPathWithoutRepo(vcsInfo.getUserOrg(), folder, marker, filePath + propsQuery)
                : buildPathWithRepo(vcsInfo.getUserOrg(), vcsInfo.getRepo(), folder, marker, filePath + propsQuery);
    }

    public String tarballRepoPath(VcsInfo vcsInfo, GitRef ref, String ext) {
        String folder = ref.isBranch ? "branches" : "tags";
        String propsQuery = StringUtils.isNotBlank(vcsInfo.getProperties()) ? ";" + vcsInfo.getProperties() : StringUtils.EMPTY;

        // When repo is blank, the file name is based on userOrg instead of the repo, just as the
        // repo segment is left out of the path.
        String fileName = StringUtils.isBlank(vcsInfo.getRepo())
                ? ref.filename(vcsInfo.getUserOrg(), ext) + propsQuery
                : ref.filename(vcsInfo.getRepo(), ext) + propsQuery;
        return StringUtils.isBlank(vcsInfo.getRepo())
                ? buildPathWithoutRepo(vcsInfo.getUserOrg(), folder, ref.name, fileName)
                : buildPathWithRepo(vcsInfo.getUserOrg(), vcsInfo.getRepo(), folder, ref.name, fileName);
    }

    /**
     * No blank-repo branch here; the result is userOrg/repo/releases/marker/file plus any
     * ";properties" suffix.
     */
    public String getReleasePath(VcsInfo vcsInfo, String filePath, String marker) {
        String propsQuery = StringUtils.isNotBlank(vcsInfo.getProperties()) ? ";" + vcsInfo.getProperties() : StringUtils.EMPTY;
        return String.join(PATH_SEPARATOR, vcsInfo.getUserOrg(), vcsInfo.getRepo(), RELEASES, marker, filePath + propsQuery);
    }

    /**
     * A 404 never triggers the zip fallback; only other statuses that
     * HttpUtils.isErrorResponseCode treats as errors do.
     */
    public boolean requiresRepositoryZipFallback(Response response) {
        return response.getStatus() != HttpURLConnection.HTTP_NOT_FOUND &&
                HttpUtils.isErrorResponseCode(response.getStatus());
    }

    public String getDownloadUrl(String downloadUrl, String cleanDownloadUrl) {
        return StringUtils.isBlank(cleanDownloadUrl) ? downloadUrl : cleanDownloadUrl;
    }

    /**
     * The check is made on filePath, but the stripping is done on downloadUrl. For example,
     * filePath "lib-main/src/a.js" with zipFileName "lib-main/" turns "x/lib-main/src/a.js" into
     * "x/src/a.js".
     */
    @Nullable
    public String getCleanDownloadUrl(String filePath, String zipFileName, String downloadUrl) {
        String cleanDownloadUrl = null;
        if (filePath.startsWith(zipFileName)) {
            cleanDownloadUrl = replaceLast(downloadUrl, zipFileName, StringUtils.EMPTY);
            log.debug("Modifying downloadUrl to align with vcs repo layout, from: {} to {}", downloadUrl, cleanDownloadUrl);
        }
        return cleanDownloadUrl;
    }

    @Nullable
    public String getCleanFilePath(String filePath, String zipFileName) {
        String cleanFilePath = null;
        if (filePath.startsWith(zipFileName)) {
            // For example, "lib-main/src/a.js" becomes "src/a.js".
            cleanFilePath = replaceLast(filePath, zipFileName, StringUtils.EMPTY);
            log.debug("Modifying filePath to align with vcs repo layout, from: {} to {}", filePath, cleanFilePath);
        }
        return cleanFilePath;
    }

    /**
     * Removes only the last occurrence. The tail starting at lastIndex begins with from, so
     * replaceFirst hits exactly that occurrence, and quoting keeps regex and "$" characters
     * literal. For example, ("a/b/a/", "a/", "") has lastIndex 4 and gives "a/b/". Blank input is
     * returned as is.
     */
    public String replaceLast(String string, String from, String to) {
        if (StringUtils.isBlank(string)) {
            return string;
        }
        int lastIndex = string.lastIndexOf(from);
        return lastIndex < 0 ? string : string.substring(0, lastIndex) + string.substring(lastIndex).replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(to));
    }

    public String getZipFileName(String repo, String branchName) {
        return String.format(ZIP_FILE_FORMAT, repo, branchName);
    }

    /**
     * A non-blank alternate path always wins. Otherwise the result is userOrg/repo/gitrefs, or
     * userOrg/gitrefs when repo is blank.
     */
    public String getRefsDownloadPath(@Nullable String alternateDownloadPath, String userOrg, String repo) {
        if (StringUtils.isBlank(alternateDownloadPath)) {
            log.debug("Using default refs download path for userOrg: '{}' and repo: '{}'", userOrg, repo);
            if (StringUtils.isBlank(repo)) {
                return String.join(PATH_SEPARATOR, userOrg, "gitrefs");
            } else {
                return String.join(PATH_SEPARATOR, userOrg, repo, "gitrefs");
            }
        } else {
            return alternateDownloadPath;
        }
    }

    public String getReleasesDownloadPath(String userOrg, String repo) {
        return String.join(PATH_SEPARATOR, userOrg, repo, "releases/latest/latestRelease.json");
    }

    public String getReleaseVersion(VcsInfo vcsInfo, PackageArtifactService artifactService, PackageRepoService repoService) throws PackageException {
        // Only the exact string "latest" causes a remote fetch; any other ref name is returned
        // unchanged.
        if (LATEST.equals(vcsInfo.getRefName())) {
            InputStream stream = fetchGitLatestRelease(vcsInfo, artifactService, repoService);
            PhGithubLatestRelease phGithubLatestRelease = JsonUtils.getInstance().readValue(stream, PhGithubLatestRelease.class);
            return phGithubLatestRelease.getTagName();
        }
        return vcsInfo.getRefName();
    }

    /**
     * Only these four providers return true, and every other provider returns false.
     */
    public boolean isFileDownloadSupportedByProvider(PhVcsGitProvider vcsGitProvider) {
        return switch (vcsGitProvider) {
        case GITHUB, GITLAB, BITBUCKET, GITHUBENTERPRISE -> true;
        default -> false;
        };
    }

    public InputStream fetchGitLatestRelease(VcsInfo vcsInfo, PackageArtifactService artifactService, PackageRepoService repoService) throws PackageException {
        // The remote base URL is used only to build the not-found message.
        String remoteSiteUrl = repoService.getRemoteRepoBaseUrl(vcsInfo.getRepoKey());
        String releasesDownloadPath = PackageHandlerVcsServiceUtil.getReleasesDownloadPath(vcsInfo.getUserOrg(), vcsInfo.getRepo());
        String remoteReleaseDownloadUrl = VcsUrlBuilder.releaseDownloadUrl(vcsInfo.getProvider(), vcsInfo.getUserOrg(), vcsInfo.getRepo(), LATEST, RELEASES);
        PackageDownloadContext downloadContext = new PackageDownloadContext(vcsInfo.getRepoKey(), releasesDownloadPath, remoteReleaseDownloadUrl);
        // The download is forced to use GET even where a HEAD request would otherwise be made.
        downloadContext.setReplaceHeadRequestWithGet(true);
        try {
            return artifactService.getStream(downloadContext);
        } catch (PackageNotFoundException notFoundException) {
            // A not-found error is replaced with one that names the remote base URL and the
            // release URL.
            throw new PackageNotFoundException(String.format("Remote latest release at '%s/%s' not found", remoteSiteUrl, remoteReleaseDownloadUrl));
        }
    }

    public GitRef findGitRef(Set<GitRef> refs, final String refName) throws PackageException {
        // Returns the first ref, in the set's iteration order, whose name or commit id equals
        // refName. StringUtils.equals is null-safe, so a null refName matches a ref with a null
        // field.
        var foundRef = Iterables.tryFind(refs, ref -> StringUtils.equals(ref.name, refName) || StringUtils.equals(ref.commitId, refName)).orNull();
        if (foundRef == null) {
            // A missing ref is reported with HTTP status 404.
            throw new PackageException(HttpURLConnection.HTTP_NOT_FOUND, "Unable to find ref name '" + refName + "'", StringUtils.EMPTY);
        }
        return foundRef;
    }

    private String buildPathWithRepo(String userOrg, String repo, String folder, String marker, String file) {
        return String.join("/", userOrg, repo, folder, marker, file);
    }

    private String buildPathWithoutRepo(String userOrg, String folder, String marker, String file) {
        return String.join("/", userOrg, folder, marker, file);
    }
}
