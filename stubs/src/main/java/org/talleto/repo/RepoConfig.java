// Stand-in for the host's repository configuration as seen by configuration-change interceptors.
package org.talleto.repo;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.talleto.descriptor.repo.RepoType;

@Getter
@RequiredArgsConstructor
public class RepoConfig {
    private final String key;
    private final RepoType packageType;
    private final RepoDetailsType repoType;
}
