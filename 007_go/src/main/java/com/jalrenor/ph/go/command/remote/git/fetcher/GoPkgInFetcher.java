/*
 * Parses gopkg.in module URLs into a GitHub owner and repository, and adapts GithubFetcher's
 * go.mod, version-list and tag handling to them. A one-segment path such as gopkg.in/yaml.v2 maps
 * to owner go-yaml and repo yaml. A two-segment path such as gopkg.in/user/pkg.v3 maps to owner
 * user and repo pkg. Both getters rely on dotV to strip the .vN suffix.
 */
package com.jalrenor.ph.go.command.remote.git.fetcher;

import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.go.utils.GoResponseUtil;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;

public class GoPkgInFetcher extends GithubFetcher {
    private static final String PROTOCOL = "^(http(s)?://gopkg.in/)";
    private static final String PKG = "(.+)";
    /**
     * Group 1 is the protocol prefix and group 2 its optional "s", so the package path after
     * gopkg.in/ is group 3, which both getters read.
     */
    private static final Pattern GOPKG_PATTERN = Pattern.compile(PROTOCOL + PKG);

    public GoPkgInFetcher(PackageHandlerService packageHandlerService, String projectUrl,
                          PhVcsGitProvider vcsGitProvider) {
        super(packageHandlerService, projectUrl, vcsGitProvider);
    }

    @Override
    public String getOwner(String path) {
        Matcher gopkgMatcher = GOPKG_PATTERN.matcher(path);
        if (gopkgMatcher.matches()) {
            String pkgPath = gopkgMatcher.group(3);
            String[] pathParts = pkgPath.split("/");
            // A one-segment path only yields an owner when it carries a .vN suffix; otherwise
            // control falls through to the length check below, which fails, so null is returned.
            if (pathParts.length == 1) {
                String repoName = dotV(pathParts[0]);
                if (repoName != null) {
                    return "go-" + repoName;
                }
            } 
            // With two or more segments, the first segment is taken as the owner as it stands, and
            // any segments after the second are ignored.
            if (pathParts.length >= 2) {
                return pathParts[0];
            }
        }
        return null;
    }

    @Override
    public String getRepo(String path) {
        Matcher gopkgMatcher = GOPKG_PATTERN.matcher(path);
        if (gopkgMatcher.matches()) {
            String pkgPath = gopkgMatcher.group(3);
            String[] pathParts = pkgPath.split("/");
            if (pathParts.length == 1) {
                return dotV(pathParts[0]);
            } 
            // The second segment must also carry a .vN suffix or dotV yields null; e.g. user/pkg
            // returns null while user/pkg.v3 returns pkg.
            if (pathParts.length >= 2) {
                return dotV(pathParts[1]);
            }
        }
        return null;
    }

    // return the repo name without .v<N>. e.g myrepo.v1 --> myrepo.
    private String dotV(String path) {
        // String.split drops trailing empty strings, so "myrepo.v" gives one part and null,
        // "a.v1.v2" gives three parts and null, and "myrepo" gives one part and null.
        String[] pathParts = path.split("\\.v");
        // only a single ".v" separator with a non-empty name before it is accepted
        if (pathParts.length == 2 && pathParts[0].length() > 0) {
            return pathParts[0];
        }
        return null;
    }

    /**
     * Maps a 401/403 response to not found and any other unsuccessful response to a default go.mod response.
     */
    @Override
    public Response overrideModResponse(Response response, String projectName, String version) {
        if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED || response.getStatus() == HttpStatus.SC_FORBIDDEN) {
            // The rejected response goes to GoUtils.consumeModResponse before a new response is
            // returned in its place; 401 and 403 become not found rather than a default go.mod.
            GoUtils.consumeModResponse(response);
            return GoResponseUtil.notFoundResponse();
        } else if (!HttpUtils.isSuccessfulResponseCode(response.getStatus())) {
            GoUtils.consumeModResponse(response);
            return GoResponseUtil.defaultGoModResponse(projectName);
        } else {
            // Successful responses are left to GithubFetcher's handling.
            return super.overrideModResponse(response, projectName, version);
        }
    }

    @Override
    public void updateVersionMap(TreeMap<String, String> versionsMap, String repoKey, String projectName) {
        int projectMajorVersion = GoVersionUtilities.getGoPkgInMajorProjectVersion(projectName);
        // Entries are removed through the iterator, which keeps the TreeMap iteration valid while
        // it shrinks; calling versionsMap.remove inside the loop would throw
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> it = versionsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String version = entry.getKey();
            int majorVersion = GoVersionUtilities.getMajorVersion(version);
            // remove all versions whose major version differs from the major version of the project name,
            // except that a [repo].v1 project also keeps its v0 versions.
            if (projectMajorVersion != majorVersion && (projectMajorVersion != 1 || majorVersion != 0)) {
                it.remove();
            }
        }
    }

    /**
     * Always returns false, so unlike the base check on module naming, tag info is never skipped
     * for these projects.
     */
    @Override
    public boolean skipTagInfo(String projectName, String version, boolean incompatible) {
        // in go gopkg.in dependency can be <module>.v<version>
        return false;
    }
}
