/*
 * Serves Swift release-list and release-info requests for a remote repository, using a local cache
 * repository alongside the upstream registry. listPackageReleases checks read permission and
 * include/exclude patterns, then tries the cache through SwiftLocalPackageReleasesCommand when
 * artifacts are stored locally, and otherwise calls fetchReleaseVersionsFromRemote. That method
 * gathers every page of the upstream list, rewrites each release URL with rewriteReleaseUrl so
 * clients download through this repository, and returns the JSON with version links. It also
 * stores that JSON in the cache. Release-info requests go straight to the download service.
 */
package com.jalrenor.ph.swift.command.remote;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.handler.ExternalDependenciesValidator;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.command.local.SwiftLocalPackageReleasesCommand;
import com.jalrenor.ph.swift.constant.SwiftConstants;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation;
import com.jalrenor.ph.swift.model.SwiftPackagesList;
import com.jalrenor.ph.swift.model.SwiftRelease;
import com.jalrenor.ph.swift.utils.SwiftLinksUtils;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.util.PathUtils;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.jfrog.common.JsonUtils;

@Slf4j
public class SwiftRemotePackageReleaseCommand extends SwiftBaseCommand {

    public SwiftRemotePackageReleaseCommand(PackageHandlerService packageHandlerService){
        super(packageHandlerService);
    }

    /**
     * Returns the cached list only when the cache answered successfully and the releases path
     * passes the availability check; otherwise it queries the remote. For example, cache 200 and
     * remote 404 give the cached 200, while no cache hit and remote 404 give the remote 404.
     */
    public Response listPackageReleases(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String path = SwiftUtils.getReleasesLocation(swiftInfo.scope(), swiftInfo.packageName());
        // Permission is checked before the pattern checks, so a caller without read access gets
        // 403 even where patterns would hide the path.
        if (!securityService.canRead(swiftInfo.repoKey(), path)) {
            return SwiftResponseUtils.createForbiddenProblem();
        }
        // Scope and package name form a second path, so patterns can match the package folder as
        // well as the releases file.
        String packagePath = swiftInfo.scope()+PathUtils.PATH_SEPARATOR+swiftInfo.packageName();

        // Both paths must pass, and failing either one answers not-found rather than forbidden.
        if (!SwiftUtils.isValidPatternPath(swiftInfo.repoKey(), path, configService) ||
                !SwiftUtils.isValidPatternPath(swiftInfo.repoKey(), packagePath, configService)) {
            log.error("Get release versions of package '{}', scope '{}' failed due to include/exclude pattern", swiftInfo.packageName(),swiftInfo.scope());
            return SwiftResponseUtils.createNotFoundDueToIncludeExclude(swiftInfo.packageName(),swiftInfo.scope());
        }
        // Defaults to true when the repository has no value for this key.
        boolean isStoreArtifactLocally = configService.getBooleanValue(swiftInfo.repoKey(), PackageDescriptorKey.IS_STORE_ARTIFACT_LOCALLY, true);
        Response responseFromCache = null;
        boolean cachedResourceFound = false;
        if (isStoreArtifactLocally) {
            String localCacheRepo = repositoryService.getRemoteCacheRepoKey(swiftInfo.repoKey());
            responseFromCache = fetchReleaseVersionsFromCache(swiftInfo, localCacheRepo, request);
            if (responseFromCache != null && HttpUtils.isSuccessfulResponseCode(responseFromCache.getStatus())) {
                cachedResourceFound = true;
                // A successful cache answer that fails this check is held back as a fallback while
                // the remote is tried.
                if (SwiftUtils.isAvailableResource(swiftInfo.repoKey(), path, downloadService)) {
                    return responseFromCache;
                }
            }
        }


        Response responseFromRemote =  fetchReleaseVersionsFromRemote(swiftInfo.repoKey(),configService.getArtifactoryBaseUrl(request),swiftInfo.scope(), swiftInfo.packageName(), path, isStoreArtifactLocally);
        // An unsuccessful remote answer is replaced by the cached one only when the cache had
        // succeeded.
        if (!HttpUtils.isSuccessfulResponseCode(responseFromRemote.getStatus()) && cachedResourceFound) {
            return responseFromCache;

        }

        return responseFromRemote;
    }

    /**
     * Packs the cache path, the upstream URL for this version, the repository and the request into
     * a download context and returns whatever the download service answers.
     */
    public Response fetchPackageReleaseInfo(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String path = SwiftUtils.getReleaseInfoLocation(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
        String getRemoteUrl = configService.getStringValue(swiftInfo.repoKey(), PackageDescriptorKey.URL, "");
        String url =  SwiftUtils.getReleaseInfoRemoteUrl(getRemoteUrl, swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
        PackageDownloadContext downloadContext = SwiftUtils.getPackageDownloadContext(swiftInfo.repoKey(), request, path, url);

        return downloadService.download(downloadContext);
    }

    /**
     * Because the paging helper returns an empty list on any upstream error, upstream failures
     * also end up as the releases-not-found problem here.
     */
    private Response fetchReleaseVersionsFromRemote(String repoKey, String artiBaseUrl, String scope, String packageName, String pathInCache, boolean isStoreArtifactsLocally) throws PackageException {
        String remoteRepoUrl = configService.getStringValue(repoKey, PackageDescriptorKey.URL, "");
        String url = SwiftUtils.getReleasesRemoteUrl(remoteRepoUrl, scope, packageName);
        SwiftPackagesList releases = getSwiftPackagesListFromRemoteRepo(repoKey, url);
        if (!releases.getReleases().isEmpty()) {
            // URLs are rewritten before serialising, so the cached copy and the response both
            // point at this repository.
            SwiftUtils.rewritePackageReleasesUrl(releases, stringSwiftReleaseEntry -> rewriteReleaseUrl(stringSwiftReleaseEntry.getValue(),remoteRepoUrl,artiBaseUrl,repoKey));
            String entity = JsonUtils.getInstance().writeValueAsString(releases);
            if (isStoreArtifactsLocally){
                // The JSON goes to the same path the cache lookup reads, so a later request can be
                // answered from the cache.
                uploadService.upload(repoKey, pathInCache, IOUtils.toInputStream(entity, StandardCharsets.UTF_8));
            }
            // The Link headers list the versions with coordinates built from scope and package
            // name only.
            return Response.ok().entity(entity)
                    .header("Content-Length",entity.length())
                    .links(SwiftLinksUtils.getVersionLinks(releases, repoKey,artiBaseUrl
                           ,SwiftPackageCoordinates.builder().scope(scope).packageName(packageName).build()))
                    .build();
        }

        return SwiftResponseUtils.createReleasesNotFoundProblemWithDetails("Release not found");
    }


    /**
     * Merges the release entries of every page into one list; the loop ends when a page has no
     * "next" link.
     */
    private SwiftPackagesList getSwiftPackagesListFromRemoteRepo(String repoKey, String url){
        SwiftPackagesList allReleases = new SwiftPackagesList();
        // Follows the "next" Link headers until the last page
        while (url != null) {
            Link nextLink = null;
            HttpGet getMethod = new HttpGet(url);
            try (CloseableHttpResponse closeableHttpResponse = downloadService.executeRemoteHttpRequest(repoKey, getMethod)) {
                if (HttpUtils.isSuccessfulResponseCode(closeableHttpResponse.getStatusLine().getStatusCode())) {
                    InputStream stream = closeableHttpResponse.getEntity().getContent();
                    SwiftPackagesList releases = JsonUtils.getInstance().readValue(stream, SwiftPackagesList.class);
                    // Entries are merged by key, so a version repeated on a later page replaces
                    // the earlier entry.
                    allReleases.getReleases().putAll(releases.getReleases());

                    nextLink = Arrays.stream(closeableHttpResponse.getHeaders("Link"))
                            .map(header -> Link.valueOf(header.getValue()))
                            .filter(link -> link.getRel().equals(SwiftLinkHeaderRelation.NEXT.getRel()))
                            .findFirst().orElse(null);
                } else {
                    log.error("Error occurred while parsing the response of list package releases versions from '{}' : {}", url, closeableHttpResponse.getStatusLine());
                    // An unsuccessful page discards everything gathered so far.
                    return new SwiftPackagesList();
                }
            } catch (Exception e) {
                log.debug("Error occurred while parsing the response of list package releases from {}", url);
                log.error("Error occurred while parsing the response of list package releases versions from {}", url, e);
                // Transport or parse failures likewise drop all earlier pages.
                return new SwiftPackagesList();
            } finally {
                // Runs after every page, even after an early return; with no next link the URL
                // becomes null and the loop stops.
                url = nextLink == null ? null : nextLink.getUri().toString();
            }
        }
        return allReleases;
    }

    @VisibleForTesting
    String rewriteReleaseUrl(SwiftRelease release, String remoteUrl, String baseArtifactoryUrl, String repoKey){
        String releaseUrl = release.getUrl();
        String url = releaseUrl;
        if (StringUtils.isNotBlank(releaseUrl)) {
            if (!releaseUrl.startsWith(remoteUrl)) {
                // Release hosted outside the remote: route it through the repository's "_external" path when allowed
                try {
                    // URI.create throws on malformed input, and the catch below then keeps the
                    // original URL.
                    URI releaseUri = URI.create(releaseUrl);
                    // Scheme, authority and path are all required because each becomes a segment
                    // of the rewritten URL.
                    if (releaseUri.getScheme() != null &&
                            releaseUri.getAuthority() != null &&
                            releaseUri.getPath() != null &&
                            isSupportExternalDependencies(releaseUri.getScheme(), repoKey, releaseUrl)) {
                        // For example, scheme "https", authority "host" and path "/a/b.zip" give
                        // the repository prefix followed by "/_external/https/host/a/b.zip".
                        url = String.join("/", SwiftUtils.getRepoPrefixLocalUrl(baseArtifactoryUrl, repoKey)
                                , "_external", releaseUri.getScheme(),
                                releaseUri.getAuthority(), PathUtils.trimLeadingSlashes(releaseUri.getPath()));
                    }
                } catch (Exception ex) {
                    log.debug("Failed to rewrite the url:'{}' :", releaseUrl, ex);
                }
            } else {
                // For example, the remote URL followed by "/scope/pkg/1.0.0" becomes the
                // repository prefix followed by "/scope/pkg/1.0.0".
                url = releaseUrl.replaceFirst(remoteUrl ,
                        SwiftUtils.getRepoPrefixLocalUrl(baseArtifactoryUrl, repoKey));
            }
        }
        return url;
    }

    private boolean isSupportExternalDependencies(String protocol, String repoKey, String url){
       // True only when the scheme is in SUPPORTED_PROTOCOLS and the validator accepts the full
       // URL for this repository.
       return (SwiftConstants.SUPPORTED_PROTOCOLS.contains(protocol)) && ExternalDependenciesValidator.validate(repoKey, url, configService);
    }

    /**
     * Reruns the listing as a local request, copying the request info with the cache repository's
     * key.
     */
    private Response fetchReleaseVersionsFromCache(SwiftInfo swiftInfo, String localCacheRepo, HttpServletRequest request) throws PackageException {
        SwiftInfo localCacheSwiftInfo = new SwiftInfo(swiftInfo,localCacheRepo);
        return new SwiftLocalPackageReleasesCommand(packageHandlerService).listPackageReleases(localCacheSwiftInfo, request);
    }

}
