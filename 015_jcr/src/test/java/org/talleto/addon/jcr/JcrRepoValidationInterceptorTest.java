/*
 * Tests check which batches of repository changes JcrRepoValidationInterceptor.onBeforeSave
 * accepts; each batch maps a repository kind to its changes and is passed in one call. Creates and
 * updates of Generic, Docker and Helm repositories pass, and so do deletes whatever their type or
 * kind. An Npm update and a federated create are refused with a ConfigurationException.
 */
package org.talleto.addon.jcr;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_DELETE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;

class JcrRepoValidationInterceptorTest {
    private final RepoConfigChangeInterceptor interceptor = new JcrRepoValidationInterceptor();

    /**
     * Builds one change whose repository key is "r-" followed by the type's string form, with the
     * kind given both to the change's config and, by the callers, as its map key.
     */
    private static RepoConfigChange change(RepoConfigChange.ConfigAction action, RepoType type, RepoDetailsType kind) {
        return new RepoConfigChange(action, new RepoConfig("r-" + type, type, kind));
    }

    @Test
    void allowedTypesAndDeletesPass() {
        // Map.of rejects duplicate keys, so each kind appears once and carries a list that can mix
        // actions, as LOCAL does here with a create and a delete.
        assertDoesNotThrow(() -> interceptor.onBeforeSave(Map.of(
                RepoDetailsType.LOCAL, List.of(change(REPO_CREATE, RepoType.Generic, RepoDetailsType.LOCAL),
                        change(REPO_DELETE, RepoType.Npm, RepoDetailsType.LOCAL)),
                RepoDetailsType.REMOTE, List.of(change(REPO_UPDATE, RepoType.Docker, RepoDetailsType.REMOTE)),
                RepoDetailsType.VIRTUAL, List.of(change(REPO_CREATE, RepoType.Helm, RepoDetailsType.VIRTUAL)),
                RepoDetailsType.FEDERATED, List.of(change(REPO_DELETE, RepoType.Generic, RepoDetailsType.FEDERATED)))));
    }

    @Test
    void otherTypeIsRefused() {
        // Npm passes as a delete in the first test, so this refusal depends on the action being an
        // update, not on the type alone.
        assertThrows(ConfigurationException.class, () -> interceptor.onBeforeSave(Map.of(
                RepoDetailsType.REMOTE, List.of(change(REPO_UPDATE, RepoType.Npm, RepoDetailsType.REMOTE)))));
    }

    @Test
    void federatedCreateIsRefused() {
        // Generic passes as a local create and a federated delete, so this refusal comes from
        // creating on the federated kind.
        assertThrows(ConfigurationException.class, () -> interceptor.onBeforeSave(Map.of(
                RepoDetailsType.FEDERATED, List.of(change(REPO_CREATE, RepoType.Generic, RepoDetailsType.FEDERATED)))));
    }
}
