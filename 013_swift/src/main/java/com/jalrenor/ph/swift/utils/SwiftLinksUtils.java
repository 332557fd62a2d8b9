/*
 * Builds HTTP Link headers for Swift registry responses: latest, predecessor and successor version
 * links computed from a package's valid releases, and alternate links to versioned Package@swift
 * manifests. createResponseWithVersionsLinksFromResponse drives the version path: it lists
 * releases through the repository, parses them into a SwiftPackagesList and replaces the
 * response's links with those from getVersionLinks. The manifest helpers search the repository for
 * sibling manifests, build links from a list of tools versions, or rewrite incoming alternate
 * links to point at this repository, all through getManifestLink.
 */
package com.jalrenor.ph.swift.utils;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftPackagesList;
import com.jalrenor.ph.swift.model.SwiftProblem;
import com.jalrenor.ph.swift.model.SwiftRelease;
import com.jalrenor.ph.swift.repository.SwiftRepository;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.JsonUtils;

import static com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation.ALTERNATE;
import static com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation.FILENAME;
import static com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation.LATEST_VERSION;
import static com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation.PREDECESSOR_VERSION;
import static com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation.SUCCESSOR_VERSION;
import static com.jalrenor.ph.swift.model.SwiftLinkHeaderRelation.SWIFT_TOOLS_VERSION;
import static com.jalrenor.ph.swift.utils.SwiftUtils.getManifestFileSuffix;
import static com.jalrenor.ph.swift.utils.SwiftUtils.getManifestRemoteLocation;
import static com.jalrenor.ph.swift.utils.SwiftUtils.getReleaseInfoRemoteUrl;
import static com.jalrenor.ph.swift.utils.SwiftUtils.getRepoPrefixLocalUrl;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class SwiftLinksUtils {

    /**
     * Returns an empty array when the list, its releases or its valid releases are null or empty.
     * Otherwise the last key in the valid-release map's iteration order is treated as the latest
     * version, so that order decides which version is latest.
     */
    public static Link[] getVersionLinks(@Nullable SwiftPackagesList swiftPackagesList,
                                         String repoKey,
                                         String baseArtifactoryUrl,
                                         SwiftPackageCoordinates swiftPackageCoordinates) {
        String baseUrl = getRepoPrefixLocalUrl(baseArtifactoryUrl, repoKey);

        Set<Link> links = new HashSet<>();
        if (swiftPackagesList == null || swiftPackagesList.getReleases() == null) {
            return links.toArray(Link[]::new);
        }

        Map<String, SwiftRelease> validReleases = swiftPackagesList.getValidReleases();
        if (validReleases.isEmpty()) {
            return links.toArray(Link[]::new);
        }

        // reduce keeps only its second operand, leaving the final key; with keys 1.0, 1.1 and 1.2,
        // latestVersion is 1.2.
        validReleases.keySet()
                .stream()
                .reduce((first, second) -> second)
                .ifPresent(latestVersion -> addVersionLinks(swiftPackageCoordinates, baseUrl, links, validReleases, latestVersion));

        return links.toArray(Link[]::new);
    }

    /**
     * Yields a one-link set pointing at the release-info URL for version, or an empty set when
     * version is null, empty or blank. This is how an absent neighbour produces no header.
     */
    public static Set<Link> getVersionLink(String baseUrl, String scope, String packageName, @Nullable String version,
                                    String rel) {
        Set<Link> links = new HashSet<>();
        if (StringUtils.isNotBlank(version)) {
            links.add(Link.fromUri(getReleaseInfoRemoteUrl(baseUrl, scope, packageName, version))
                    .rel(rel)
                    .build());
        }
        return links;
    }

    /**
     * Sibling manifests are listed only for an unversioned manifest request, where swiftVersion is
     * blank; a versioned request gets an empty array.
     */
    public static Link[] getLinksForManifestResponse(PackageHandlerSearchService searchService,
                                                     String artiBaseUrl,
                                                     String repoKey,
                                                     String path,
                                                     String swiftVersion) {

        List<Link> links = new LinkedList<>();

        if (StringUtils.isBlank(swiftVersion)) {
            // Removing Package.swift from the path leaves its directory. Children named Package@*
            // that end in .swift become alternate links; for example, Package@swift-5.7.swift
            // yields tools version 5.7.
            searchService.findArtifactsChildrenWithName(repoKey, path.replace("Package.swift", ""), "Package@*").filter(artifact -> artifact.getName().endsWith(".swift")
            ).forEach(artifact -> {
                String swiftVersionToAdd = SwiftManifestHelper.getManifestSwiftVersion(artifact.getPath());
                // The link URL is the repository prefix, a slash, then the artifact's repository
                // path.
                links.add(getManifestLink(getRepoPrefixLocalUrl(artiBaseUrl, repoKey) + "/" + artifact.getPath(), swiftVersionToAdd));
            });

        }
        return links.toArray(Link[]::new);
    }

    /**
     * Callers must use the returned value, because link changes are made on a new response built
     * from the given one.
     */
    public static Response createResponseWithVersionsLinksFromResponse(Response response,
                                                                SwiftInfo swiftInfo,
                                                                SwiftRepository swiftRepository,
                                                                String baseUrl,
                                                                HttpServletRequest requestContext)
            throws PackageException {
        response = assignVersionLink(response, swiftInfo, swiftRepository, baseUrl, requestContext);
        return response;
    }

    private static Response assignVersionLink(Response response, SwiftInfo swiftInfo,
                                      SwiftRepository swiftRepository,
                                      String baseUrl,
                                      HttpServletRequest requestContext) throws PackageException {
        // Only successful responses get version links; any other status is passed through as it
        // is.
        if (response.getStatus() != 200) {
            return response;
        }
        try {
            Response listPackageReleasesResponse = swiftRepository.listPackageReleases(swiftInfo, requestContext);
            Link[] links;
            // A problem entity means the release list is unavailable, so the response ends up with
            // no Link headers at all.
            if (listPackageReleasesResponse.getEntity() instanceof SwiftProblem) {
                links = new Link[0]; // empty array
            } else {
                // The entity's toString output is parsed as JSON, so the listing's entity must
                // yield its JSON text that way.
                SwiftPackagesList swiftPackagesList = JsonUtils.getInstance().readValue(listPackageReleasesResponse.getEntity().toString(), SwiftPackagesList.class);
                links = getVersionLinks(swiftPackagesList, swiftInfo.repoKey(), baseUrl, SwiftPackageCoordinates.builder().scope(swiftInfo.scope()).packageName(swiftInfo.packageName()).version(swiftInfo.version()).build());
            }

            // Passing null to links first clears any Link headers the response already had; the
            // new ones are then added.
            response = Response.fromResponse(response).links(null).links(links).build();
        } catch (NullPointerException e) {
            log.debug("Fail to resolve releases.json file for the response's links, returning the response without it: ", e);
        }
        return response;
    }

    private static Set<Link> getNextAndPrevVersionLinks(Map<String, SwiftRelease> validReleases,
                                                        String baseUrl,
                                                        String scope,
                                                        String packageName,
                                                        String version,
                                                        String latestVersion) {
        // Without a version there are no neighbouring versions to link to.
        Set<Link> links = new HashSet<>();
        if (version == null) {
            return links;
        }

        String successorVersion = "";
        String predecessorVersion = "";

        // Walks the keys in order, keeping the previous key in predecessorVersion, and stops once
        // the previous key equals version, leaving successorVersion on the key after it. With keys
        // 1.0, 1.1 and 1.2 and version 1.1, this gives predecessor 1.0 and successor 1.2. For
        // version 1.0 the predecessor stays empty, so no predecessor link is made.
        for (String validReleaseKey : validReleases.keySet()) {
            String temp = successorVersion;
            successorVersion = validReleaseKey;
            if (temp.equals(version)) {
                break;
            }
            predecessorVersion = temp;
        }

        links.addAll(getVersionLink(baseUrl, scope, packageName, predecessorVersion, PREDECESSOR_VERSION.getRel()));

        // For the latest version the loop ends with successorVersion equal to the version itself,
        // so no successor link is added.
        if (!version.equals(latestVersion)) {
            links.addAll(getVersionLink(baseUrl, scope, packageName, successorVersion, SUCCESSOR_VERSION.getRel()));
        }
        return links;
    }

    private static void addVersionLinks(SwiftPackageCoordinates swiftPackageCoordinates, String baseUrl,
                                        Set<Link> links, Map<String, SwiftRelease> validReleases,
                                        String latestVersion) {
        // The latest-version link is added even when the requested version is itself the latest.
        links.addAll(getVersionLink(baseUrl, swiftPackageCoordinates.scope(), swiftPackageCoordinates.packageName(),
                latestVersion, LATEST_VERSION.getRel()));
        links.addAll(getNextAndPrevVersionLinks(validReleases, baseUrl, swiftPackageCoordinates.scope(),
                swiftPackageCoordinates.packageName(), swiftPackageCoordinates.version(), latestVersion));
    }

    /**
     * Builds an alternate link whose filename parameter comes from getManifestFileSuffix and whose
     * tools-version parameter is the version string as given.
     */
    public static Link getManifestLink(String url, String swiftVersion) {
        return Link.fromUri(url)
                .rel(ALTERNATE.getRel())
                .param(FILENAME.getRel(), getManifestFileSuffix(swiftVersion))
                .param(SWIFT_TOOLS_VERSION.getRel(), swiftVersion)
                .build();
    }

    public static Link[] createManifestLinksFromSwiftVersions(Collection<String> swiftVersions,
                                                              String baseUrl,
                                                              String repoKey,
                                                              SwiftPackageCoordinates swiftPackageCoordinates) {
        // A null collection yields an empty array; otherwise there is one link per version, in the
        // collection's order.
        if (swiftVersions != null) {
            return swiftVersions.stream()
                    .map(swiftVersionValue -> getManifestLink(baseUrl, repoKey, swiftPackageCoordinates, swiftVersionValue))
                    .toArray(Link[]::new);
        } else {
            return new Link[0];
        }
    }

    private static Link getManifestLink(String baseUrl,
                                        String repoKey,
                                        SwiftPackageCoordinates swiftPackageCoordinates,
                                        String swiftVersionValue) {
        return getManifestLink(getManifestRemoteLocation(getRepoPrefixLocalUrl(baseUrl, repoKey),
                swiftPackageCoordinates.scope(),
                swiftPackageCoordinates.packageName(),
                swiftPackageCoordinates.version(),
                swiftVersionValue), swiftVersionValue);
    }

    /**
     * Keeps only alternate links whose filename names a versioned manifest, and rebuilds each one
     * against this repository and the given coordinates, dropping the original URL.
     */
    public static Link[] rewriteLinksForManifestResponse(Collection<Link> links,
                                                         String baseUrl,
                                                         String repoKey,
                                                         SwiftPackageCoordinates swiftPackageCoordinates) {
            return links.stream()
                    .filter(SwiftLinksUtils::isSwiftVersionLinkHeader)
                    .map(link -> getLink(baseUrl, repoKey, swiftPackageCoordinates, link))
                    .toArray(Link[]::new);
    }

    private static Link getLink(String baseUrl,
                                String repoKey,
                                SwiftPackageCoordinates swiftPackageCoordinates,
                                Link link) {
        String fileNameParam = link.getParams().get(FILENAME.getRel());
        // The tools version is read back from the filename parameter (Package@swift-5.7.swift
        // gives 5.7) and reused for both the URL and the new parameters.
        String swiftVersionForLink = SwiftManifestHelper.getManifestSwiftVersion(fileNameParam);
        String linkUrl = getManifestRemoteLocation(getRepoPrefixLocalUrl(baseUrl, repoKey),
                swiftPackageCoordinates.scope(),
                swiftPackageCoordinates.packageName(),
                swiftPackageCoordinates.version(),
                swiftVersionForLink);
        return getManifestLink(linkUrl, swiftVersionForLink);
    }

    public static boolean isSwiftVersionLinkHeader(Link link) {
        // A missing filename parameter reaches getManifestSwiftVersion as null and returns empty,
        // as does plain Package.swift, so both are rejected.
        return ALTERNATE.getRel().equals(link.getRel())
                && !SwiftManifestHelper.getManifestSwiftVersion(link.getParams().get(FILENAME.getRel())).isEmpty();
    }
}
