// Stand-in for the host's event-queue registrar interface (queues per repository of a package type).
package org.talleto.event.queue;

import java.util.List;
import java.util.Set;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;

public interface QueueConfigurationRegistrar {
    List<QueueConfiguration> getConfigurations(String repoKey);

    Set<RepoType> getRepoTypes();

    PackageType getPackageType();
}
