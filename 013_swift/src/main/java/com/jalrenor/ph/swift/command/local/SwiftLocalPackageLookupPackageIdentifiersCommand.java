/*
 * Answers the lookup of package identifiers for a source URL in a local repository.
 * lookupPackageIdentifiers requires read access on the repository root. It finds matching
 * artifacts either by listing the path that a URL inside this repository names, or by a property
 * key derived from the URL, and turns each artifact path into a "scope.packageName" identifier.
 * The distinct identifiers are returned as JSON, or, when there are none, a not-found problem
 * naming the URL.
 */
package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.model.SwiftPackageIdentifiers;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jfrog.common.JsonUtils;

@Slf4j
public class SwiftLocalPackageLookupPackageIdentifiersCommand extends SwiftBaseCommand {
    private final PackageHandlerSearchService searchService;

    public SwiftLocalPackageLookupPackageIdentifiersCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
        this.searchService = packageHandlerService.searchService();
    }

    public Response lookupPackageIdentifiers(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String repoKey = swiftInfo.repoKey();
        String url = swiftInfo.swiftPackageUrl();
        String baseUrl = configService.getArtifactoryBaseUrl(request);
        // The empty path checks read permission at repository level, since the matching artifacts
        // are not known before the search.
        if (!securityService.canRead(repoKey, StringUtils.EMPTY)) {
            return SwiftResponseUtils.createForbiddenProblem();
        }
        String defaultIdentifierUrlPrefix = SwiftUtils.getRepoPrefixLocalUrl(baseUrl, repoKey);
        Iterable<PackageArtifact> artifacts = getPackageArtifacts(repoKey, url, defaultIdentifierUrlPrefix);
        // A set collapses duplicates, so two artifacts under the same scope and package name yield
        // a single identifier.
        Set<String> identifiersSet = new HashSet<>();
        for (PackageArtifact artifact : artifacts) {
            SwiftPackageCoordinates coordinates = SwiftPackageCoordinates.from(artifact.getPath());
            identifiersSet.add(coordinates.scope() + "." + coordinates.packageName());
        }
        if (identifiersSet.isEmpty()) {
            return SwiftResponseUtils.createIdentifiersNotFoundProblem(url);
        }
        SwiftPackageIdentifiers identifiers = new SwiftPackageIdentifiers(identifiersSet);
        String entity = JsonUtils.getInstance().writeValueAsString(identifiers);
        return Response.ok()
                .entity(entity)
                .header(HttpHeaders.CONTENT_LENGTH, entity.length())
                .build();
    }


    /**
     * If the url starts with the local repo prefix, the package is resolved in its current repo,
     * in this case we don't need to encode the url.
     */
    private Iterable<PackageArtifact> getPackageArtifacts(String repoKey, String url, String defaultIdentifierUrlPrefix) {
        if (url.startsWith(defaultIdentifierUrlPrefix)) {
            // For an in-repository URL, every occurrence of the prefix plus a slash is removed to
            // get a repository path, whose children are searched with the arguments 0 and 1.
            return searchService.findArtifactsChildren(repoKey, url.replace(defaultIdentifierUrlPrefix + "/", ""), 0, 1).collect(Collectors.toSet());
        }
        // Other URLs are looked up by the property key "swift.identifier." followed by the URL's
        // UTF-8 bytes in unpadded URL-safe Base64, so the key holds none of the raw URL's
        // characters such as '/' or ':'.
        String encodeBase64URLSafeString = Base64.encodeBase64URLSafeString(url.getBytes(StandardCharsets.UTF_8));
        return searchService.findArtifactsByPropKeys(repoKey, "", new String[]{"swift.identifier." + encodeBase64URLSafeString}).collect(Collectors.toSet());
    }

}
