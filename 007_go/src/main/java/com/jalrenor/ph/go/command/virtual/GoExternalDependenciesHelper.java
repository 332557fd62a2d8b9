package com.jalrenor.ph.go.command.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.handler.ExternalDependenciesValidator;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;

/**
 * The class checks whether a Go project served from a GitHub VCS remote repository points to
 * an external URL that is not allowed for the virtual repository.
 */
@Slf4j
public class GoExternalDependenciesHelper {

    private final PackageHandlerSystemPropsService systemPropsService;
    private final PackageHandlerArtifactoryConfigService configService;
    private final String virtualKey;
    private final String projectName;

    public GoExternalDependenciesHelper(PackageHandlerSystemPropsService systemPropsService, PackageHandlerArtifactoryConfigService configService, String virtualKey, String projectName) {
        this.systemPropsService = systemPropsService;
        this.configService = configService;
        this.virtualKey = virtualKey;
        this.projectName = projectName;
    }

    /**
     * Assert that the project name is allowed
     *
     * @param realRepoKey - repo to check whether it includes external dependencies links
     * @throws PackageException - if external dependencies link is not allowed.
     */
    public void assertProjectNameAllowed(PackageRepo realRepoKey) throws PackageException {
        if (!isProjectNameAllowed(realRepoKey)) {
            throw new PackageException(HttpStatus.SC_FORBIDDEN, "Forbidden", "External link is not allowed");
        }
    }

    /**
     * The function checks if the project name is allowed to be linked. If the project name points
     * to a forbidden external URL, it will be considered as not allowed.
     *
     * @param realRepoKey - repo to check whether it includes external dependencies links
     * @return true if project name is allowed, false otherwise
     */
    public boolean isProjectNameAllowed(PackageRepo realRepoKey) {
        if (!shouldCheckExternalDependenciesOnRepo(realRepoKey)) {
            return true;
        }

        // For GitHub projects the link is built from the host, owner and repository parts
        String[] projectPathParts = projectName.split("/");

        boolean skipGithubGetImportPath = systemPropsService.getBooleanValue("go.skip.github.get.import.path.request", true);

        if (skipGithubGetImportPath && projectPathParts.length > 2 && "github.com".equals(projectPathParts[0])) {
            String prefix = String.join("/", projectPathParts[0], projectPathParts[1], projectPathParts[2]);
            if (isExternalLinkForbidden(prefix)) {
                log.debug("External link for getting package source url could not be constructed.");
                return false;
            }
            return true;
        }

        log.debug("Getting package source remote url");
        String externalLink = goGetImportUrl(projectName, projectPathParts);
        if (isExternalLinkForbidden(externalLink)) {
            log.debug("External link for getting package source url could not be constructed.");
            return false;
        }
        return true;
    }

    // Returns the url pointing to the linked source code of the package.
    public static String goGetImportUrl(String projectName, String[] projectPathParts) {
        String urlScheme = "https://";
        if (projectPathParts[0].equals("bitbucket.org")) {
            log.warn("Bitbucket provider is unsupported.");
            return null;
        } else if (projectPathParts[0].equals("github.com") && projectPathParts.length > 3) {
            return urlScheme + projectPathParts[0] + "/" + projectPathParts[1] + "/" + projectPathParts[2];
        } else if (projectName.contains("cloud.google.com")) {
            return urlScheme + projectName + "/?go-get=1";
        } else {
            return urlScheme + projectName + "?go-get=1";
        }
    }

    // A blank link is always forbidden; otherwise the external dependencies validator decides
    private boolean isExternalLinkForbidden(String externalLink) {
        if (StringUtils.isBlank(externalLink)) {
            return true;
        }
        return !ExternalDependenciesValidator.validate(virtualKey, externalLink, configService);
    }

    /**
     * The function checks if the repo should be checked for external dependencies.
     *
     * @param repo PackageRepo to check; only remote repositories with a GitHub VCS configuration are checked
     * @return true if the repo should be checked, false otherwise
     */
    private boolean shouldCheckExternalDependenciesOnRepo(PackageRepo repo) {
        if (repo.isLocal()) {
            return false;
        }
        try {
            PhVcsGitConfiguration vcsGitConfiguration = configService.getVcsConfigOfRemoteRepo(repo.getKey());
            if (vcsGitConfiguration == null || vcsGitConfiguration.getProvider() == null) {
                return false;
            }
            return PhVcsGitProvider.GITHUB.equals(vcsGitConfiguration.getProvider());
        } catch (PackageRepoDescriptorException e) {
            log.debug("Failed to read VCS configuration with an error: {}", e.getMessage());
        }
        return false;
    }
}
