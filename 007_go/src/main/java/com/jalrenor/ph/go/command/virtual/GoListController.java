/*
 * Builds a merged Go version list for a virtual repository from the lists that each real
 * repository returns. Each function returned by list fetches one repository's plain-text list and
 * folds it into a map shared by the controller instance. overrideResource then turns whatever was
 * gathered into a single virtual resource. The fetch functions must therefore run before
 * overrideResource, and one instance holds the results for one request.
 */
package com.jalrenor.ph.go.command.virtual;

import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.repository.GoRepository;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.resource.BaseResource;

@Slf4j
public class GoListController extends GoBaseController {
    /**
     * Maps each version to its timestamp, or to "" when the row had none; putIfAbsent keeps the
     * first repository's timestamp when several repositories list the same version.
     */
    private final Map<String, String> collectedResult = new HashMap<>();
    private final boolean supportLatest;
    // Set when a repo answered with an empty list or with versions that aren't valid releases
    private boolean gotEmptyOkResponse = false;

    public GoListController(GoExternalDependenciesHelper goExternalDependenciesHelper, boolean supportLatest) {
        super(goExternalDependenciesHelper);
        this.supportLatest = supportLatest;
    }

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedPriority;
    }

    @Override
    public BaseResource overrideResource(String virtualRepoKey, PackageRequestContext requestContext) {
        // A 404 is returned only when no version was stored and no repository answered with a
        // blank or invalid list, so an empty answer from a repository yields an empty list rather
        // than NOT FOUND.
        if (collectedResult.isEmpty() && !gotEmptyOkResponse) {
            return new PackageUnfoundedResource(virtualRepoKey, requestContext.getPath(), 404, "NOT FOUND");
        }

        log.debug("Collected successfully Go versions list of {} versions", collectedResult.size());
        List<GoVersion> versionList = collectedResult.entrySet().stream()
                .map(version -> new GoVersion(version.getKey(), version.getValue()))
                .collect(Collectors.toList());
        return new PackageVirtualResource(
                GoVersionUtilities.processVersionsMap(versionList),
                virtualRepoKey,
                requestContext.getPath()
        );
    }

    public PackageRepositoryResolutionFunc<GoRepository, String> list(String projectName, HttpServletRequest httpRequest) {
        return (goRepository, realRepo) -> {
            String realRepoKey = realRepo.getKey();
            // Runs before the fetch, so its check applies before the repository is contacted.
            goExternalDependenciesHelper.assertProjectNameAllowed(realRepo);
            log.debug("Trying to fetch Go versions list of project {} from repo {}", projectName, realRepoKey);

            String res = goRepository.listModuleVersions(realRepoKey, projectName, httpRequest);
            // isNotBlank is false for null, "" and whitespace-only text, so any of these sets the
            // flag instead of being parsed.
            if (StringUtils.isNotBlank(res)) {
                mergeGoPackageVersions(res);
            } else {
                // got OK response with an empty versions list
                gotEmptyOkResponse = true;
            }
            return res;
        };
    }

    /**
     * Merge remote go package versions into collectedResult in case merged metadata doesn't have them already
     **/
    protected void mergeGoPackageVersions(String packageVersions) {
        log.trace("Adding all versions from repo in case merged metadata doesn't have them already");
        // Splits on LF or CRLF; String.split drops trailing empty strings, so input made only of
        // line breaks, such as "\n\n", gives zero lines.
        String[] lines = packageVersions.split("\\r?\\n");
        if (lines.length == 0) {
            log.debug("Response is empty, skipping");
            return;
        }

        // each row holds a version and an optional timestamp
        Stream<String[]> versionRowsStream = Arrays.stream(lines).map(line -> line.split(" "))
                .filter(array -> array.length == 2 || array.length == 1);
        versionRowsStream.forEach(v -> {
            String version = v[0];
            String timestamp = "";
            if (v.length == 2) {
                timestamp = v[1];
            }

            // A version rejected here is not stored but still sets the flag, so a response made
            // only of rejected versions leads to an empty list rather than a 404.
            if (GoVersionUtilities.isVersionValidRelease(supportLatest, version)) {
                log.trace("Adding version {} with timestamp {}", version, timestamp);
                collectedResult.putIfAbsent(version, timestamp);
            } else {
                gotEmptyOkResponse = true;
            }
        });
    }
}
