/*
 * Extends GithubFetcher with a fixed owner and repository, so every GitHub URL it builds points at
 * the same repository whatever path it is given.
 */
package com.jalrenor.ph.go.command.remote.git.fetcher;

import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.service.PackageHandlerService;

public class CloudGoogleSourceFetcher extends GithubFetcher {

    public CloudGoogleSourceFetcher(PackageHandlerService packageHandlerService, String projectUrl, PhVcsGitProvider vcsGitProvider) {
        super(packageHandlerService, projectUrl, vcsGitProvider);
    }

    @Override
    public String getOwner(String path) {
        return "GoogleCloudPlatform";
    }

    @Override
    public String getRepo(String path) {
        return "gcloud-golang";
    }
}
