/*
 * Turns the set of sub-repositories of a repository that the caller may read at a path into one
 * SHA-256 fingerprint, or reports the package as not found when none is readable.
 * getReposWithPermission calls the private helper. The helper lists the sub-repositories through
 * the repository service, sorts their keys and keeps those the security service allows. It then
 * joins the kept keys with newlines and hashes them. Sorting makes the hash depend only on which
 * keys are permitted, not on the order the service returns them.
 */
package com.jalrenor.ph.util;

import com.google.common.hash.Hashing;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;

import javax.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PermissionCheckControllerImpl implements PermissionCheckController {

    private final PackageHandlerSecurityService packageHandlerSecurityService;
    private final PackageHandlerRepositoryService repositoryService;
    /**
     * Marker for "no readable sub-repository"; it cannot equal a hash result, since a SHA-256 hex
     * string is 64 characters long.
     */
    private static final String NO_PERMISSION_ANY_REPOSITORY = "NOPERM";

    public PermissionCheckControllerImpl(PackageHandlerSecurityService packageHandlerSecurityService, PackageHandlerRepositoryService repositoryService) {
        this.packageHandlerSecurityService = packageHandlerSecurityService;
        this.repositoryService = repositoryService;
    }

    private String fetchRepositoriesNamesWithHash(String repoKey, String path, HttpServletRequest httpServletRequest) {
        List<? extends PackageRepo> repoList;
        try {
            repoList = repositoryService.getSubRepositories(repoKey,httpServletRequest);
        } catch (PackageException e) {
            // the stack trace is logged only on debug
            log.error("Could not retrieve aggregated repositories list of '{}' with an error: {}", repoKey, e.getPublicReason());
            log.debug("", e);
            return NO_PERMISSION_ANY_REPOSITORY;
        }
        // Example: keys "b" and "a" become "a", then "b"; if both are readable, the hashed text is
        // "a\nb".
        String permittedKeys = repoList.stream()
                .map(PackageRepo::getKey)
                .sorted()
                .filter(key -> {
                    try {
                        return packageHandlerSecurityService.canRead(key, path);
                    } catch (PackageException e) {
                        log.debug("", e);
                        return false;
                    }})
                .collect(Collectors.joining("\n"));

        // Empty when the list has no entries or when no key passes the read check.
        if (permittedKeys.isEmpty()) {
            return NO_PERMISSION_ANY_REPOSITORY;
        }
        // Guava renders the digest as lowercase hex.
        return Hashing.sha256().hashString(permittedKeys, StandardCharsets.UTF_8).toString();


    }

    @Override
    public String getReposWithPermission(String repoName, String packageName, String path, HttpServletRequest httpServletRequest) throws PackageNotFoundException {
        String reposWithPermissionAsHash = fetchRepositoriesNamesWithHash(repoName, path, httpServletRequest);
        if (NO_PERMISSION_ANY_REPOSITORY.equals(reposWithPermissionAsHash))
            throw new PackageNotFoundException("Package '" + packageName + "' not found in virtual repository '" + repoName + "'");

        return reposWithPermissionAsHash;
    }
}
