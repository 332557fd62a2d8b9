/*
 * Shared state for virtual-repository resolvers that ask real repositories for a Swift release
 * manifest. It holds the request info and the base URL used to rewrite links, plus a flag for a
 * 303 answer and the kept response. The subclass's per-repository function fills in the last two.
 */
package com.jalrenor.ph.swift.command.virtual;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.repository.SwiftRepository;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public abstract class SwiftFetchPackageReleaseManifestBaseController implements PackageVirtualApiResolver {
    protected final SwiftInfo swiftInfo;
    protected final String baseArtifactoryUrl;
    protected boolean encounteredSeeOtherResponse = false;
    protected Response responseResult;

    protected SwiftFetchPackageReleaseManifestBaseController(SwiftInfo swiftInfo, String baseArtifactoryUrl) {
        this.swiftInfo = swiftInfo;
        this.baseArtifactoryUrl = baseArtifactoryUrl;
    }

    public abstract PackageRepositoryResolutionFunc<SwiftRepository, Response> fetchPackageReleaseManifest(HttpServletRequest request);

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedAll;
    }

    @VisibleForTesting
    boolean isEncounteredSeeOtherResponse() {
        return encounteredSeeOtherResponse;
    }
}
