// Stand-in for the host's repository info value (repository kind and package type).
package org.talleto.common.repo;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RepoInfo {
    private final RepoType repoType;
    private final PackageType packageType;
}
