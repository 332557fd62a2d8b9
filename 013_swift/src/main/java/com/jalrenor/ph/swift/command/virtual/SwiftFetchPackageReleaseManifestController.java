/*
 * Merges release-manifest answers from the real repositories behind a virtual Swift repository.
 * The function from fetchPackageReleaseManifest runs once per real repository, rebinds the request
 * to that repository's key and passes the answer to mergeSwiftReleaseManifests. That method keeps
 * the first OK or 302 answer and collects Swift-version manifest links from every such answer.
 * overrideResource then returns the kept answer with the collected links rewritten for the virtual
 * repository. Failing that, it returns a 303 to the manifest location when only redirects were
 * seen, or a not-found problem.
 */
package com.jalrenor.ph.swift.command.virtual;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.utils.SwiftLinksUtils;
import com.jalrenor.ph.swift.utils.SwiftManifestHelper;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;

@Slf4j
public class SwiftFetchPackageReleaseManifestController extends SwiftFetchPackageReleaseManifestBaseController {

    /**
     * Keyed by the Swift version read from each link's path, so a later repository's link for the
     * same version replaces an earlier one.
     */
    private final Map<String, Link> swiftVersionToLinkMap = new HashMap<>();


    public SwiftFetchPackageReleaseManifestController(SwiftInfo swiftInfo, String baseArtifactoryUrl) {
        super(swiftInfo, baseArtifactoryUrl);
    }

    @Override
    public PackageRepositoryResolutionFunc<SwiftRepository, Response> fetchPackageReleaseManifest(HttpServletRequest request) {
        return (repository, realRepo) -> {
            SwiftInfo realRepoSwiftInfo = new SwiftInfo(swiftInfo, realRepo.getKey());
            log.debug("Trying to get release manifest from real repo {}, virtual repo: {}, for scope '{}', for package name '{}', version '{}'",
                    realRepo.getKey(), swiftInfo.repoKey(), swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
            return mergeSwiftReleaseManifests(repository.fetchPackageReleaseManifest(realRepoSwiftInfo, request));

        };
    }

    /**
     * Returns 200 for any non-null answer and 404 for null. The actual outcome is carried in
     * responseResult, the link map and the 303 flag, which overrideResource reads later.
     */
    private Response mergeSwiftReleaseManifests(Response response) {
        if (response != null) {
            if (HttpUtils.isResponseOkOrRedirectedMovedTemporarilyCode(response)) {
                if (responseResult == null) {
                    // First response becomes main response
                    responseResult = response;
                }

                // Add new links
                response.getLinks().stream()
                        .filter(SwiftLinksUtils::isSwiftVersionLinkHeader)
                        .forEach(link -> swiftVersionToLinkMap.put(SwiftManifestHelper.getManifestSwiftVersion(link.getUri().getPath()), link));
            } else if (response.getStatus() == org.apache.http.HttpStatus.SC_SEE_OTHER) {
                // A 303 is remembered but never kept as the main response.
                encounteredSeeOtherResponse = true;
            }
            return Response.ok().build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        Response response;
        if (responseResult == null) {
            // A real repository answered with a redirect: redirect to the manifest location of this repository
            if (encounteredSeeOtherResponse) {
                response = Response.seeOther(URI.create(
                        SwiftUtils.getManifestRemoteLocation(SwiftUtils.getRepoPrefixLocalUrl(baseArtifactoryUrl, repoKey), swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version(), null))).build();
            } else {
                response = SwiftResponseUtils.createManifestNotFoundProblem();
            }
        } else {
            // Copies the first answer, clears its links by passing a null array, and adds the
            // merged, rewritten links instead.
            response = Response.fromResponse(responseResult).links((Link[]) null).links(getLinksForResponse(repoKey)).build();
        }
        return new PackageVirtualResource(response, repoKey, requestContext.getPath());
    }

    private Link[] getLinksForResponse(String repoKey) {
        // The version is included so the rewritten links refer to this release under the virtual
        // repository key.
        SwiftPackageCoordinates swiftPackageCoordinates = SwiftPackageCoordinates.builder()
                .scope(swiftInfo.scope())
                .packageName(swiftInfo.packageName())
                .version(swiftInfo.version())
                .build();

        return SwiftLinksUtils.rewriteLinksForManifestResponse(swiftVersionToLinkMap.values(), baseArtifactoryUrl, repoKey, swiftPackageCoordinates);
    }

    @VisibleForTesting
    Map<String, Link> getSwiftVersionToLinkMap() {
        return swiftVersionToLinkMap;
    }

}
