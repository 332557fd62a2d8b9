/*
 * Maps a googlesource project path to a GitHub owner and repository. The owner is fixed, and the
 * repository is the last path segment with any trailing slash and .git suffix removed.
 */
package com.jalrenor.ph.go.command.remote.git.fetcher;

import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.service.PackageHandlerService;

import org.apache.commons.lang3.StringUtils;

/**
 * Fetches projects hosted at go.googlesource.com from their GitHub mirrors (github.com/golang/{repo})
 */
public class GoogleSourceFetcher extends GithubFetcher {

    public GoogleSourceFetcher(PackageHandlerService packageHandlerService, String projectUrl, PhVcsGitProvider vcsGitProvider) {
        super(packageHandlerService, projectUrl, vcsGitProvider);
    }

    @Override
    public String getOwner(String path) {
        return "golang";
    }

    @Override
    public String getRepo(String path) {
        // For example, go.googlesource.com/net.git/ gives net. A path with no slash gives an empty
        // name.
        return StringUtils.removeEnd(StringUtils.substringAfterLast(StringUtils.removeEnd(path, "/"), "/"), ".git");
    }
}
