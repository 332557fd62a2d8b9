/*
 * Serves a Swift release manifest for a given scope, name, version and Swift version from a remote
 * repository, preferring the remote cache and falling back to it. fetchPackageReleaseManifest
 * checks read permission and include/exclude patterns. It then serves a usable cached copy or asks
 * the upstream registry. A successful upstream reply is cached when local storage is on, tagged
 * with a swift.swift.versions attribute taken from its Link headers, and returned with links
 * rewritten toward this server. That attribute is the state shared between the paths: it is
 * written on a remote fetch and read back to rebuild links when a cached copy is served.
 */
package com.jalrenor.ph.swift.command.remote;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation;
import com.jalrenor.ph.swift.utils.SwiftLinksUtils;
import com.jalrenor.ph.swift.utils.SwiftManifestHelper;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;
import com.jalrenor.ph.util.CollectionUtils;
import com.jalrenor.ph.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

@Slf4j
public class SwiftRemoteFetchPackageReleaseManifestCommand extends SwiftBaseCommand {

    public SwiftRemoteFetchPackageReleaseManifestCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchPackageReleaseManifest(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String manifestLocation = SwiftUtils.getManifestLocation(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version(), swiftInfo.swiftVersion());
        // Permission is checked before any cache or network access, so unreadable paths never
        // trigger an upstream call.
        if (!securityService.canRead(swiftInfo.repoKey(), manifestLocation)) {
            return SwiftResponseUtils.createForbiddenProblem();
        }

        // Paths excluded by the repository's include/exclude patterns are reported as not found
        // rather than forbidden.
        if (!SwiftUtils.isValidPatternPath(swiftInfo.repoKey(), manifestLocation, configService)) {
            return SwiftResponseUtils.createNotFoundDueToIncludeExclude(swiftInfo.packageName(), swiftInfo.scope());
        }

        // An unset remote URL defaults to an empty string, which then becomes the base of the
        // upstream request URL.
        String getRemoteUrl = configService.getStringValue(swiftInfo.repoKey(), PackageDescriptorKey.URL, "");
        String url = SwiftUtils.getManifestRemoteRequestUrl(getRemoteUrl, swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version(), swiftInfo.swiftVersion());

        SwiftPackageCoordinates swiftPackageCoordinates = SwiftPackageCoordinates.builder()
                .scope(swiftInfo.scope())
                .packageName(swiftInfo.packageName())
                .version(swiftInfo.version())
                .build();

        // Local storage is on unless the repository explicitly disables it.
        boolean isStoreArtifactLocally = configService.getBooleanValue(swiftInfo.repoKey(), PackageDescriptorKey.IS_STORE_ARTIFACT_LOCALLY, true);
        String artifactoryBaseUrl = configService.getArtifactoryBaseUrl(request);

        // Stays false when local storage is off, which also disables the stale-cache fallback
        // further down.
        boolean foundInCache = false;
        if (isStoreArtifactLocally) {
            foundInCache = repositoryService.existsLocally(swiftInfo.repoKey(), manifestLocation);
            // A cached copy is served directly only if the download service also reports it
            // available; otherwise the upstream is asked, and the copy stays usable as a fallback.
            if (foundInCache && SwiftUtils.isAvailableResource(swiftInfo.repoKey(), manifestLocation, downloadService)) {
                return createManifestResponseFromResource(swiftInfo.repoKey(), manifestLocation, artifactoryBaseUrl, swiftPackageCoordinates);
            }
        }

        Response responseFromRemote = fetchReleaseManifestFromRemote(swiftPackageCoordinates, manifestLocation, swiftInfo.repoKey(), url, artifactoryBaseUrl, isStoreArtifactLocally);

        // If the remote request fails but the cache entry is available, serve it instead of failing the request
        if (!HttpUtils.isInSuccessOrRedirectResponseCodeRange(responseFromRemote.getStatus()) && foundInCache) {
            return createManifestResponseFromResource(swiftInfo.repoKey(), manifestLocation, artifactoryBaseUrl, swiftPackageCoordinates);
        }

        return responseFromRemote;
    }

    /**
     * Reads the whole cached file as UTF-8 from the cache repository tied to the remote key. Any
     * IOException is turned into a PackageException with status 400, which
     * createManifestResponseFromResource converts into a 404 problem.
     */
    private String getResponseEntityFromCache(String repoKey, String path) throws PackageException {
        try {
            String cacheRepoKey = repositoryService.getRemoteCacheRepoKey(repoKey);
            try (InputStream inputStream = downloadService.getStream(cacheRepoKey, path)) {
                return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error("Failed to read '{}' from remote repo cache '{}' :", path, repoKey);
            throw new PackageException(400, e.getMessage(), e.getMessage());
        }
    }

    /**
     * Builds a 200 text/x-swift response from the cached body. Its Link headers are regenerated
     * from the stored swift.swift.versions attribute, so a cached reply advertises the same
     * alternate manifests that the upstream reply did. Any PackageException along the way becomes
     * a 404 problem.
     */
    private Response createManifestResponseFromResource(String repoKey, String path, String artiBaseUrl, SwiftPackageCoordinates swiftPackageCoordinates) {
        try {
            String entity = getResponseEntityFromCache(repoKey, path);
            // read the swift versions property from the cached Manifest resource
            String cacheRepoKey = repositoryService.getRemoteCacheRepoKey(repoKey);
            Map<String, Collection<String>> attributes = repositoryService.getAttributes(cacheRepoKey, path);
            // A manifest cached without the attribute yields an empty set, and links are then
            // built from no Swift versions.
            Collection<String> swiftVersions = attributes.getOrDefault("swift.swift.versions", Set.of());
            Link[] links = SwiftLinksUtils.createManifestLinksFromSwiftVersions(swiftVersions, artiBaseUrl, repoKey, swiftPackageCoordinates);
            return Response.ok().entity(entity).header(HttpHeaders.CONTENT_TYPE, "text/x-swift").links(links).build();
        } catch (PackageException e) {
            return SwiftResponseUtils.createProblemResponse(404, "File not found", String.format("Failed to read '%s' from remote repo cache of '%s'", path, repoKey));
        }
    }

    /**
     * Sends a GET to the upstream registry. A successful reply is read, optionally cached and
     * tagged, then returned. 303 becomes a redirect to this server, 401 and 403 map to matching
     * problems, and every other status or exception ends in the manifest-not-found problem. The
     * upstream response is closed by the try-with-resources block.
     */
    private Response fetchReleaseManifestFromRemote(SwiftPackageCoordinates swiftPackageCoordinates, String pathInCache, String repoKey, String url, String artiBaseUrl, boolean isStoreArtifactLocally) {
        try (CloseableHttpResponse closeableHttpResponse = downloadService.executeRemoteHttpRequest(repoKey, new HttpGet(url))) {
            int responseStatus = closeableHttpResponse.getStatusLine().getStatusCode();
            if (HttpUtils.isSuccessfulResponseCode(responseStatus)) {
                // The body is read fully into a string because it is used twice: uploaded to the
                // cache and returned to the client.
                String entity = EntityUtils.toString(closeableHttpResponse.getEntity(), StandardCharsets.UTF_8);
                // Store the Manifest file in the cache repo associated with the remote
                if (isStoreArtifactLocally) {
                    // The upload happens before handleSuccessfulResponse, which sets attributes on
                    // this same cached path.
                    uploadService.uploadToVirtualOrRemoteCache(repoKey, pathInCache, IOUtils.toInputStream(entity, StandardCharsets.UTF_8));
                }
                return handleSuccessfulResponse(closeableHttpResponse, repoKey, pathInCache, artiBaseUrl, swiftPackageCoordinates, entity);
            }
            switch (responseStatus) {
                case 303:
                    // The client is redirected to this server's manifest location for the same
                    // coordinates, with null passed as the Swift version.
                    return handleSeeOtherResponse(repoKey, artiBaseUrl, swiftPackageCoordinates);
                case 401:
                    return SwiftResponseUtils.createUnauthorizedProblem();
                case 403:
                    return SwiftResponseUtils.createForbiddenProblem();
                default:
                    // Any other status is only logged, then control falls through to the not-found
                    // response below.
                    log.error("Error occurred while trying to get a response of release manifest from '{}' : {}", url, responseStatus);
            }
        } catch (PackageException | IOException e) {
            // The error log omits the stack trace; it is written only at debug level on the next
            // line.
            log.error("Error occurred while trying to get a response of release manifest from '{}'", url);
            log.debug("Error occurred while trying to get a response of release manifest from '{}' :", url, e);
        }
        return SwiftResponseUtils.createManifestNotFoundProblem();
    }

    private static Response handleSeeOtherResponse(String repoKey, String artiBaseUrl, SwiftPackageCoordinates swiftPackageCoordinates) {
        return Response.seeOther(URI.create(SwiftUtils.getManifestRemoteLocation(
                SwiftUtils.getRepoPrefixLocalUrl(artiBaseUrl, repoKey),
                swiftPackageCoordinates.scope(), swiftPackageCoordinates.packageName(), swiftPackageCoordinates.version(), null))).build();
    }

    private Response handleSuccessfulResponse(CloseableHttpResponse closeableHttpResponse, String repoKey, String pathInCache, String artiBaseUrl, SwiftPackageCoordinates swiftPackageCoordinates, String entity) throws PackageException {
        // Every Link header value from the upstream reply is parsed into a JAX-RS Link.
        List<Link> linksFromResponse = Arrays.stream(closeableHttpResponse.getHeaders(HttpHeaders.LINK)).map(header -> Link.valueOf(header.getValue())).toList();
        // Set the swift versions property on the Manifest file based on the swift versions links
        setManifestSwiftVersionsProperty(linksFromResponse, pathInCache, repoKey);
        return Response.ok()
                .entity(entity)
                .header(HttpHeaders.CONTENT_TYPE, "text/x-swift")
                .links(SwiftLinksUtils.rewriteLinksForManifestResponse(linksFromResponse, artiBaseUrl, repoKey, swiftPackageCoordinates))
                .build();
    }

    // Tags the cached Manifest resource with the swift versions found in the remote links
    private void setManifestSwiftVersionsProperty(List<Link> links, String pathInCache, String remoteRepoKey) throws PackageException {
        String cacheRepoKey = repositoryService.getRemoteCacheRepoKey(remoteRepoKey);
        // Each link's filename parameter is mapped to a Swift version by SwiftManifestHelper;
        // blank results are dropped, and the set collapses duplicates.
        Set<String> swiftVersions = links
                .stream()
                .map(link -> SwiftManifestHelper.getManifestSwiftVersion(link.getParams().get(SwiftLinkHeaderRelation.FILENAME.getRel())))
                .filter(swiftVersion -> !swiftVersion.isBlank())
                .collect(Collectors.toSet());
        // The versions are stored under one key on the cached manifest, where
        // createManifestResponseFromResource reads them back.
        Multimap<String, String> multimap = CollectionUtils.createMultimapFromSingleKey("swift.swift.versions", swiftVersions);
        repositoryService.setAttributes(cacheRepoKey, pathInCache, multimap);
    }
}
