/*
 * Resolves the latest version of a Go module across the repositories behind a virtual repository.
 * getLatest returns a function that runs for each real repository. That function checks the
 * project against the external-link rules, pulls the latest-version info, and records each
 * successful body in collectedResult, keyed by version. With the resolver state collectedPriority,
 * overrideResource then picks the highest collected version and returns its stored body; if
 * nothing was collected or nothing matches, it answers 404. collectedResult is a plain HashMap on
 * the instance, written by the resolution functions and read by overrideResource.
 */
package com.jalrenor.ph.go.command.virtual;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.zafarkhaja.semver.Version;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.repository.GoRepository;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.common.resource.BaseResource;

@Slf4j
public class GoLatestController extends GoBaseController {

    /**
     * Maps each parsed version, built from its version and time, to the raw response body it came
     * from; putIfAbsent keeps the first body stored under an equal key.
     */
    private final Map<GoVersion, String> collectedResult = new HashMap<>();

    /**
     * Static mapper configured once in the block below to match JSON property names regardless of
     * case.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        DeserializationConfig originalConfig = mapper.getDeserializationConfig();
        DeserializationConfig newConfig = originalConfig.with(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES);
        mapper.setConfig(newConfig);
    }

    public GoLatestController(GoExternalDependenciesHelper goExternalDependenciesHelper) {
        super(goExternalDependenciesHelper);
    }

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedPriority;
    }

    @Override
    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        // No repository contributed a body, so the virtual request ends as 404.
        if (collectedResult.isEmpty()) {
            return new PackageUnfoundedResource(repoKey, requestContext.getPath(), HttpStatus.SC_NOT_FOUND, "NOT FOUND");
        }
        try {
            List<GoVersion> versionList = new ArrayList<>(collectedResult.keySet());
            // Chooses the latest among all collected versions; a null result falls through to the
            // 404 at the end.
            Version latestVersion = GoVersionUtilities.getLatestVersion(versionList);
            if (latestVersion != null) {
                // The lookup tries the key with a "v" prefix first and then without it, both with
                // an empty time: a latest of 1.4.0 tries "v1.4.0" and then "1.4.0".
                String latestResponse = Optional.ofNullable(collectedResult.get(new GoVersion("v" + latestVersion, "")))
                        .orElse(collectedResult.get(new GoVersion(latestVersion.toString(), "")));
                if (latestResponse != null) {
                    return new PackageVirtualResource(Response.ok().entity(latestResponse).build(), repoKey, requestContext.getPath());
                }
            }
        } catch (Exception e) {
            log.error("Couldn't retrieve latest version with an error: {}", e.getMessage());
        }
        return new PackageUnfoundedResource(repoKey, requestContext.getPath(), HttpStatus.SC_NOT_FOUND, "NOT FOUND");
    }

    public PackageRepositoryResolutionFunc<GoRepository, Response> getLatest(String projectName, HttpServletRequest httpRequest) {
        return (goRepository, realRepo) -> {
            String realRepoKey = realRepo.getKey();

            // check if the project name is allowed
            // should throw 'Forbidden' error if forbidden
            goExternalDependenciesHelper.assertProjectNameAllowed(realRepo);

            log.debug("Trying to fetch Go latest version info of project {} from repo {}", projectName, realRepoKey);

            Response response = goRepository.pullLatestVersionInfo(realRepoKey, projectName, httpRequest);
            // The body is read before the status check; a null or unsuccessful response then
            // returns 404 to the resolver and nothing is collected.
            String packageVersion = GoUtils.getContentOfInternalGoRequest(response);
            if (response == null || !HttpUtils.isSuccessfulResponseCode(response.getStatus())) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // A blank body adds nothing, but the function still reports OK.
            if (StringUtils.isNotBlank(packageVersion)) {
                addGoPackageVersion(packageVersion);
            }

            // Returns an empty 200; the collected body is served only through overrideResource.
            return Response.status(Response.Status.OK).build();
        };
    }

    private void addGoPackageVersion(String latestResponse) {
        try {
            // A JSON body is parsed first, and the key is rebuilt from the parsed version and time
            // only.
            GoVersion versionInfo = mapper.readValue(latestResponse, GoVersion.class);
            collectedResult.putIfAbsent(new GoVersion(versionInfo.version, versionInfo.time), latestResponse);
        } catch (JsonProcessingException e) {
            // Non-JSON bodies fall back to the version-string parser; only the entry its iterator
            // returns first is used, with the key as version and the value as time.
            Optional.ofNullable(GoVersionUtilities.parseVersionsString(latestResponse)).ifPresent((versions) -> {
                if (!versions.isEmpty()) {
                    Map.Entry<String, String> entry = versions.entrySet().iterator().next();
                    GoVersion version = new GoVersion(entry.getKey(), entry.getValue());
                    collectedResult.putIfAbsent(version, latestResponse);
                }
            });
        }
    }
}
