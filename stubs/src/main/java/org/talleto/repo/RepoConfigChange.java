// Stand-in for the host's repository configuration change (action and new configuration).
package org.talleto.repo;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RepoConfigChange {
    private final ConfigAction configAction;
    private final RepoConfig newRepoConfig;

    public enum ConfigAction {
        REPO_CREATE, REPO_UPDATE, REPO_DELETE
    }
}
