package com.jalrenor.ph.go.command.virtual;

import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.go.repository.GoRepository;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

/**
 * Resolves a Go zip archive from the real repositories of a virtual repository.
 */
@Slf4j
public class GoVirtualArchiveDownloader {
    private final PackageHandlerArtifactoryConfigService configService;

    public GoVirtualArchiveDownloader(PackageHandlerArtifactoryConfigService configService) {
        this.configService = configService;
    }

    public PackageRepositoryResolutionFunc<GoRepository, Response> pullArchive(String projectName, String version, HttpServletRequest httpRequest) {
        return (goRepository, realRepo) -> {
            String realRepoKey = realRepo.getKey();

            // Pull from git path instead of zip file if the repo is remote, vcs-based, and not artifactory
            String projectRootPath;
            if (realRepo.isCache() && isRemoteGitRepo(realRepoKey)) {
                projectRootPath = ".go/" + projectName;
            } else {
                projectRootPath = projectName;
            }

            log.debug("Trying to resolve Go zip archive from {}/{}", realRepoKey, projectRootPath);
            return goRepository.pullArchive(realRepoKey, projectRootPath, version, httpRequest);
        };
    }

    /**
     * Returns true if the remote repository is a vcs-based repo hosted by a provider other than Artifactory
     *
     * @param repoKey - the remote repository to check
     * @return true if the remote repository is a vcs-based repo hosted by a provider other than Artifactory
     */
    private boolean isRemoteGitRepo(String repoKey) {
        try {
            final PhVcsGitConfiguration vcsGitConfiguration = configService.getVcsConfigOfRemoteRepo(repoKey);
            return (vcsGitConfiguration != null && vcsGitConfiguration.getProvider() != null && vcsGitConfiguration.getProvider() != PhVcsGitProvider.ARTIFACTORY);
        } catch (PackageRepoDescriptorException e) {
            log.debug("Could not fetch VCS configuration of repository {} with an error: {}", repoKey, e.getMessage());
            return false;
        }
    }
}
