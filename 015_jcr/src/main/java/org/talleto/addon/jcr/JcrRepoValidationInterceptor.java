/*
 * Checks repository configuration changes before they are saved, and aborts the save by throwing
 * ConfigurationException. Create and update actions on local, remote and virtual repositories pass
 * only when isSupportedPackageType accepts the new config's package type. Any create or update on
 * a federated repository is rejected. Other actions are never checked.
 */
package org.talleto.addon.jcr;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for validating that only Generic, Docker, Helm and BuildInfo repositories can be created/updated
 */
public class JcrRepoValidationInterceptor implements RepoConfigChangeInterceptor {

    private static final Logger log = LoggerFactory.getLogger(JcrRepoValidationInterceptor.class);
    /**
     * This suffix is shared by the log line and the federated-repository error, so both read the
     * same.
     */
    private static final String forbiddenMessage = "forbidden for the Artifactory Jcr version.";

    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> configChanges) {
        // When the map has no entry for a repository kind, that kind gets an empty list and is
        // skipped instead of failing.
        List<RepoConfigChange> localRepoChanges = configChanges.getOrDefault(RepoDetailsType.LOCAL, List.of());
        List<RepoConfigChange> remoteRepoChanges = configChanges.getOrDefault(RepoDetailsType.REMOTE, List.of());
        List<RepoConfigChange> virtualRepoChanges = configChanges.getOrDefault(RepoDetailsType.VIRTUAL, List.of());

        Stream.of(localRepoChanges, remoteRepoChanges, virtualRepoChanges)
                .flatMap(Collection::stream)
                .filter(changeRepoInfo -> (RepoConfigChange.ConfigAction.REPO_CREATE.equals(changeRepoInfo.getConfigAction())
                || RepoConfigChange.ConfigAction.REPO_UPDATE.equals(changeRepoInfo.getConfigAction())))
                .map(RepoConfigChange::getNewRepoConfig)
                .forEach(config -> {
                    // The throw escapes forEach, so the first unsupported config stops the whole
                    // check and later changes are neither examined nor logged.
                    if (!isSupportedPackageType(config.getPackageType())) {
                        log.info("{} repository of type {} is {}", config.getKey(), config.getRepoType(), forbiddenMessage);
                        throw new ConfigurationException("Only repositories of type Generic, Docker and Helm are allowed.");
                    }
                });

        // Federated changes are checked only after the other kinds, so a batch with both an
        // unsupported local repo and a federated one reports the package-type error.
        List<RepoConfigChange> federationRepoConfigChanges = configChanges.getOrDefault(RepoDetailsType.FEDERATED, List.of());

        // validate in case the new repository config is of type FEDERATED
        federationRepoConfigChanges = federationRepoConfigChanges.stream()
                .filter(changeRepoInfo -> (RepoConfigChange.ConfigAction.REPO_CREATE.equals(changeRepoInfo.getConfigAction())
                        || RepoConfigChange.ConfigAction.REPO_UPDATE.equals(changeRepoInfo.getConfigAction())))
                .collect(Collectors.toList());

        // One federated create or update is enough to reject the whole batch.
        if (!federationRepoConfigChanges.isEmpty()) {
            throw new ConfigurationException("Federation repositories are " + forbiddenMessage);
        }
    }

    private boolean isSupportedPackageType(RepoType repoType) {
        // Docker is matched through isDockerGroup rather than a single constant, so every type in
        // that group passes.
        return RepoType.Generic.equals(repoType) ||
                RepoType.Helm.equals(repoType) ||
                RepoType.BuildInfo.equals(repoType) ||
                repoType.isDockerGroup();
    }
}
