/*
 * Collects Swift package identifiers across the real repositories of a virtual repository. For
 * each real repository, the function from getPackageIdentifiers moves the request onto that
 * repository, including its package URL. It then asks the repository for identifiers and merges
 * the parsed list into the shared identifiers field. overrideResource wraps the merged result as
 * the virtual repository's answer.
 */
package com.jalrenor.ph.swift.command.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftPackageIdentifiers;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.utils.SwiftUtils;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;
import org.jfrog.common.JsonUtils;

@Slf4j
public class SwiftPackageIdentifiersController implements PackageVirtualApiResolver {

    /**
     * Null until a repository returns a parsable list; the first list becomes this value and later
     * lists are appended to it.
     */
    SwiftPackageIdentifiers identifiers;

    public PackageRepositoryResolutionFunc<SwiftRepository, SwiftPackageIdentifiers> getPackageIdentifiers(SwiftInfo swiftInfo, HttpServletRequest request, PackageHandlerArtifactoryConfigService configService) {
        return (repository, realRepo) -> {
            SwiftInfo realRepoSwiftInfo = getRealRepoSwiftInfo(swiftInfo, realRepo, configService.getArtifactoryBaseUrl(request));
            return mergeSwiftPackageIdentifiers(repository.lookupPackageIdentifiers(realRepoSwiftInfo, request), realRepoSwiftInfo, swiftInfo.repoKey());
        };
    }

    /**
     * Copies every request field but the repository key, and swaps the virtual repository's URL
     * prefix for the real one. For example, the virtual prefix followed by "/scope/pkg" becomes
     * the real repository's prefix followed by "/scope/pkg"; a URL without the virtual prefix is
     * kept.
     */
    private SwiftInfo getRealRepoSwiftInfo(SwiftInfo swiftInfo, PackageRepo realRepo, String baseUrl) {
        String url = swiftInfo.swiftPackageUrl();
        String repoUrl = SwiftUtils.getRepoPrefixLocalUrl(baseUrl, swiftInfo.repoKey());
        if (url.startsWith(repoUrl)) {
            url = SwiftUtils.getRepoPrefixLocalUrl(baseUrl, realRepo.getKey()) + url.substring(repoUrl.length());
        }

        return SwiftInfo.builder()
                .swiftPackageUrl(url)
                .packageName(swiftInfo.packageName())
                .swiftVersion(swiftInfo.swiftVersion())
                .scope(swiftInfo.scope())
                .formDataMultiPart(swiftInfo.formDataMultiPart())
                .protocol(swiftInfo.protocol())
                .version(swiftInfo.version())
                .repoKey(realRepo.getKey())
                .build();

    }

    private SwiftPackageIdentifiers mergeSwiftPackageIdentifiers(Response response, SwiftInfo info, String originRepoKey) {
        // Answers other than OK or 302, or answers without an entity, are skipped.
        if (HttpUtils.isResponseOkOrRedirectedMovedTemporarilyCode(response) && response.hasEntity()) {
            try {
                String entityStr = SwiftUtils.getInternalResponseContent(response);
                SwiftPackageIdentifiers packageIdentifiers = JsonUtils.getInstance().readValue(entityStr, SwiftPackageIdentifiers.class);
                if (identifiers == null) {
                    identifiers = packageIdentifiers;
                } else {
                    identifiers.getIdentifiers().addAll(packageIdentifiers.getIdentifiers());
                }
            } catch (Exception e) {
                // A parse failure is only logged, so that repository adds nothing to the merge.
                log.debug("Error occurred while parsing the response of get identifiers from real repo:'{}',virtual repo:'{}', url : '{}' : ", info.repoKey(), originRepoKey, info.swiftPackageUrl(), e);
            }
        }
        // Returns the merged value so far, which is null when no repository has contributed yet.
        return identifiers;
    }

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedAll;
    }

    @Override
    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        // The merged identifiers become the resource content, null when no repository returned a
        // usable list.
        return new PackageVirtualResource(identifiers, repoKey, requestContext.getPath());
    }
}
