/*
 * Resolves a Swift release manifest request on a virtual repository by trying its real
 * repositories in turn, then builds the virtual response. fetchPackageReleaseManifest returns a
 * function that is called once per real repository. Each call fetches from that repository, stores
 * the raw result in the inherited responseResult field and maps it to a plain 200 or 404. The
 * isFound flag and the inherited encounteredSeeOtherResponse flag carry state across those calls,
 * so overrideResource must run after them to turn the stored result into the final resource.
 */
package com.jalrenor.ph.swift.command.virtual;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.utils.SwiftUtils;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;

@Slf4j
public class SwiftPackageReleaseManifestWithSwiftVersionController extends SwiftFetchPackageReleaseManifestBaseController {

    /**
     * Set by the first successful real-repo response and never reset, so every later call on this
     * instance returns 200 without fetching.
     */
    private boolean isFound = false;

    public SwiftPackageReleaseManifestWithSwiftVersionController(SwiftInfo swiftInfo, String baseArtifactoryUrl) {
        super(swiftInfo, baseArtifactoryUrl);
    }

    @Override
    public PackageRepositoryResolutionFunc<SwiftRepository, Response> fetchPackageReleaseManifest(HttpServletRequest request) {
        // Appended to the log format strings outside the placeholders; a swiftVersion of "5.9"
        // gives ", swift version='5.9'", and null gives an empty string.
        var swiftVersionMessage = swiftInfo.swiftVersion() != null ? ", swift version='" + swiftInfo.swiftVersion() + '\'' : "";

        return (repository, realRepo) -> {
            // if the release manifest found already in previous real repo. then no need to fetch it from the rest.
            if (isFound) {
                // just in order to resolve the virtual repository path we need to populate the responseResult variable with a successful result.
                // this result will not be returned to the user since a successful result was already found.
                return Response.status(Response.Status.OK).build();
            }

            // A copy of the request info with only the repo key replaced, so the fetch targets
            // this real repository.
            SwiftInfo realRepoSwiftInfo = new SwiftInfo(swiftInfo, realRepo.getKey());
            log.debug("Trying to get release manifest from real repo {}, virtual repo: {}, for scope '{}', for package name '{}', version '{}'" + swiftVersionMessage,
                    realRepo.getKey(), swiftInfo.repoKey(), swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
            // Overwritten for each real repo tried until one succeeds, so the stored response is
            // the last one fetched.
            responseResult = repository.fetchPackageReleaseManifest(realRepoSwiftInfo, request);
            return mergeSwiftReleaseManifests(responseResult, realRepo, swiftVersionMessage);
        };
    }

    private Response mergeSwiftReleaseManifests(Response response, PackageRepo realRepo, String swiftVersionMessage) {
        if (response == null) {
            log.debug("Get release manifest from real repo {}, virtual repo: {}, for scope '{}', for package name '{}', version '{}'" +
                            swiftVersionMessage + " returned null. returning 404 as default", realRepo.getKey(),
                    swiftInfo.repoKey(), swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // A 303 is remembered but reported as 404 so resolution moves on; overrideResource turns
        // it into a redirect if no success follows.
        if (response.getStatus() == Response.Status.SEE_OTHER.getStatusCode()) {
            encounteredSeeOtherResponse = true;
        } else if (HttpUtils.isResponseOkOrRedirectedMovedTemporarilyCode(response)){
            isFound = true;
            return Response.status(Response.Status.OK).build();
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        // in case of an encountered SEE_OTHER response with no OK response, we return 303 status code with an new location to the result.
        if (encounteredSeeOtherResponse && !HttpUtils.isResponseOkOrRedirectedMovedTemporarilyCode(responseResult)) {
            Response seeOtherResponse = Response.seeOther(URI.create(SwiftUtils.getManifestRemoteLocation(
                            SwiftUtils.getRepoPrefixLocalUrl(baseArtifactoryUrl, repoKey), swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version(), null)))
                    .build();
            return new PackageVirtualResource(seeOtherResponse, repoKey, requestContext.getPath());
        }
        return new PackageVirtualResource(responseResult, repoKey, requestContext.getPath());
    }

    @VisibleForTesting
    boolean isFound() {
        return isFound;
    }
}
