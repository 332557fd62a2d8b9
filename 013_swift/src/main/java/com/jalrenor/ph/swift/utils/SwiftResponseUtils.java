/*
 * Builds JAX-RS error responses whose entity is a SwiftProblem carrying a status, title and
 * detail, sent with the application/problem+json content type. Every named helper funnels into the
 * four-argument createProblemResponse with a fixed status of 401, 403 or 404 and fixed or
 * caller-supplied text.
 */
package com.jalrenor.ph.swift.utils;

import com.jalrenor.ph.swift.model.SwiftProblem;

import javax.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class SwiftResponseUtils {

    /**
     * The problem body repeats the HTTP status; use the four-argument form when the two must
     * differ.
     */
    public static Response createProblemResponse(int responseStatus, String title, String details) {
        return createProblemResponse(responseStatus, title, details, responseStatus);
    }

    public static Response createProblemResponse(int responseStatus, String title, String details, int problemStatus) {
        SwiftProblem problem = new SwiftProblem();
        problem.setStatus(problemStatus);
        problem.setTitle(title);
        problem.setDetail(details);

        // The SwiftProblem entity type is what SwiftLinksUtils checks for when deciding to drop
        // version links from a release listing.
        return Response.status(responseStatus)
                .entity(problem)
                .header("Content-Type", "application/problem+json")
                .build();
    }

    public static Response createReleasesNotFoundProblem() {
        return createProblemResponse(404, "Releases.json not found", "Releases.json not found for package");
    }

    public static Response createReleasesNotFoundProblemWithDetails(String details) {
        return createProblemResponse(404, "Not Found", details);
    }

    public static Response createReleaseNotFoundProblem() {
        return createProblemResponse(404, "Release_info.json not found", "This release does not exist in the repository");
    }

    public static Response createForbiddenProblem() {
        return createProblemResponse(403, "Forbidden", "Forbidden");
    }

    public static Response createUnauthorizedProblem() {
        return createProblemResponse(401, "Unauthorized", "Unauthorized");
    }

    public static Response createManifestNotFoundProblem() {
        return createProblemResponse(404, "Package.swift not found", "Package.swift not found");
    }

    public static Response createIdentifiersNotFoundProblem(String url) {
        // The url appears in quotes in the detail: a url of x gives The identifier "x" not found
        // for package.
        return createProblemResponse(404, "Identifier not found", "The identifier \"" + url + "\" not found for package");
    }

    public static Response createErrorResponseOfIncludeExcludePattern(String repoKey, String path) {
        // For path a/b in repo r, the detail reads: The path a/b is not valid in the virtual
        // repository r , check the include and exclude pattern.
        return SwiftResponseUtils.createProblemResponse(404, "Invalid path", "The path " + path + " is not valid in the virtual repository " + repoKey + " , check the include and exclude pattern");
    }

    public static Response createNotFoundDueToIncludeExclude(String packageName, String scope) {
        // String.format fills the package name first and the scope second, matching the order of
        // the arguments.
        String err = String.format("Get release versions of package '%s', scope '%s' failed due to include/exclude pattern", packageName, scope);
        return createProblemResponse(404, "Not Found", err);
    }
}
