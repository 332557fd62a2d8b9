/*
 * Searches a virtual repository's member repositories in order for one resource and turns the
 * outcome into either a found resource or a PackageUnfoundedResource. resolveFromRepositories
 * passes the search as a deferred call to executeWithCachingOrDirectly, so the base traversal
 * decides whether and how it runs. For each repository the controller fetches the resource and
 * supplies the resolver state, which decides between returning the first hit and continuing. After
 * the loop the controller's merged result wins if it is found. Failed lookups feed a running 401
 * or 403 error, so the final unfound response can carry that status instead of 404.
 */
package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;

/**
 * Component for resolving package resources from the repositories of a virtual repository.
 * <p>
 * The traversal:
 * <ul>
 *   <li>Returns the first found resource when the controller's state asks for the current value</li>
 *   <li>Otherwise lets the controller collect the found resources and returns its merged result</li>
 *   <li>Stops at the first non-priority repository once a priority repository provided the resource</li>
 *   <li>Can cache results for future requests</li>
 *   <li>Tracks authorization errors to provide accurate error responses</li>
 * </ul>
 */
@Slf4j
public class VirtualRepoTraversalResolver extends VirtualRepoTraversal<PackageVirtualResolverControllerTraversable> {

    public VirtualRepoTraversalResolver(PackageRepoService repoService,
                                        PackageArtifactService downloadService,
                                        PackageUploadService uploadService,
                                        ConfProps confProps,
                                        ReposItemsThreadLocalCache reposItemsThreadLocalCache) {
        super(repoService, downloadService, uploadService, confProps, reposItemsThreadLocalCache);
    }

    @Override
    protected BaseResource resolveFromRepositories(PackageRequestContext context, PackageVirtualResolverControllerTraversable controller, List<? extends PackageRepo> repositories) throws PackageVirtualTraversalException {
        return executeWithCachingOrDirectly(context.getRepoKey(), controller, () -> searchInRepositories(context, controller, repositories));
    }

    /**
     * Filtering of duplicate cache repositories is off only in returnCurrentValue, the state in
     * which the search returns at the first found resource.
     */
    @Override
    protected boolean shouldFilterDuplicationOfCacheRepos(PackageVirtualResolverControllerTraversable controller, PackageRequestContext context) {
        return !controller.getResolverState().equals(VirtualResolverState.returnCurrentValue);
    }

    private BaseResource searchInRepositories(PackageRequestContext context, PackageVirtualResolverControllerTraversable controller, List<? extends PackageRepo> repositories) {
        // Holds the 401 or 403 chosen so far by getErrorByOrder; stays null if no repository
        // answered with either.
        PackageUnfoundedResource unAuthorizedOrForbiddenError = null;
        // Set once a priority repository finds the resource in collectedPriority state. For
        // repositories [P1, N1, P2] with a hit in P1, the loop stops at N1, so P2 is never asked.
        boolean foundByPriority = false;
        for (PackageRepo repo : repositories) {
            if (foundByPriority && !repo.isPriorityResolution()) {
                break;
            }

            log.debug("Searching for the resource within repo:{} '{}'", repo.getKey(), context.getRequestContextInfo());
            BaseResource res = controller.getResourceFromRepo(context, repo);

            // A null, unfound or blocked result counts as a miss, and only its status can update
            // the tracked error.
            if (res == null || !res.isFound() || res.isBlocked()) {
                unAuthorizedOrForbiddenError = handleUnAuthorizedOrForbiddenError(unAuthorizedOrForbiddenError, repo, res);
            } else {
                logFoundResource(controller.getResolverState(), context, repo);
                // In returnCurrentValue state the first found resource is returned at once,
                // bypassing the merged result and the tracked error.
                if (VirtualResolverState.returnCurrentValue == controller.getResolverState()) {
                    return res;
                }
                // A hit outside collectedPriority state, or from a non-priority repository, leaves
                // the flag false, so the loop goes on to the remaining repositories.
                foundByPriority = repo.isPriorityResolution() && VirtualResolverState.collectedPriority == controller.getResolverState();
            }
        }

        // Reached after every repository is tried or after a priority stop, and also for an empty
        // repository list; a found merged resource takes precedence over any tracked 401 or 403.
        BaseResource resource = controller.getMergedResult(context.getRepoKey(), context);
        if (resource != null && resource.isFound()){
            log.debug("Selecting: overridden by adapter repo:{}, '{}'",
                    resource.getRepoKey(), resource.getPath());
            return resource;
        } else {
            return newUnfoundResource(context.getRepoKey(), context.getPath(), unAuthorizedOrForbiddenError);
        }
    }

    private static void logFoundResource(VirtualResolverState resolverState, PackageRequestContext context, PackageRepo repo) {
        log.debug("Resource was found in repo:{} '{}'", repo.getKey(), context.getRequestContextInfo());
        String priorityRepoMsg = repo.isPriorityResolution() ? "priority repo" : "non-priority repo";
        log.debug("Resolved item from {}:{} '{}' by state:'{}'", repo.getKey(), priorityRepoMsg, context.getRequestContextInfo(), resolverState.name());
    }

    /**
     * Asks checkIfUnAuthorizedOrForbidden for this response's error and, if there is one, merges
     * it into the running error; otherwise the running error is returned unchanged.
     */
    @Nullable
    private PackageUnfoundedResource handleUnAuthorizedOrForbiddenError(PackageUnfoundedResource unAuthorizedOrForbiddenError, PackageRepo repo, BaseResource res) {
        PackageUnfoundedResource currentUnAuthorizedOrForbiddenError = checkIfUnAuthorizedOrForbidden(res);
        if (currentUnAuthorizedOrForbiddenError != null) {
            log.debug("Got {} status code as response from repo:{}", currentUnAuthorizedOrForbiddenError.getStatusCode(), repo.getKey());
            unAuthorizedOrForbiddenError = getErrorByOrder(currentUnAuthorizedOrForbiddenError, unAuthorizedOrForbiddenError);
        }
        return unAuthorizedOrForbiddenError;
    }

    /**
     * With no running error, the new one is kept only if it is 403 or 401. A new 401 replaces a
     * running 403, never the reverse. Responses 403 then 401 give 401, 401 then 403 stays 401, and
     * a new 500 with a running 403 keeps 403.
     */
    @Nullable
    private PackageUnfoundedResource getErrorByOrder(PackageUnfoundedResource currentError, PackageUnfoundedResource globalError) {
        if (currentError == null) {
            return globalError;
        }
        if (globalError == null) {
            if (currentError.getStatusCode() == 403) return currentError;
            if (currentError.getStatusCode() == 401) return currentError;
            return null;
        }
        if (globalError.getStatusCode() == 403 && currentError.getStatusCode() == 401) {
            return currentError;
        }
        return globalError;
    }

    /**
     * With a tracked error, copies its status, reason and headers, using an empty map when the
     * headers are null; without one, answers 404.
     */
    private BaseResource newUnfoundResource(String repoKey, String path, PackageUnfoundedResource error) {
        if (error != null) {
            if (error.getStatusCode() == 403) {
                log.debug("Returning a forbidden resource");
            }
            if (error.getStatusCode() == 401) {
                log.debug("Returning an unauthorized resource");
            }
            return new PackageUnfoundedResource(repoKey, path, error.getStatusCode(), error.getReason(), Optional.ofNullable(error.getAdditionalHeaders()).orElse(new HashMap<>()));
        }
        log.debug("Returning an un-found resource");
        return new PackageUnfoundedResource(repoKey, path, 404, "Could not find resource");
    }
}
