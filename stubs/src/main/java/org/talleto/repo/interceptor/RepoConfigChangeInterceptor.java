// Stand-in for the host's hook called before repository configuration changes are saved.
package org.talleto.repo.interceptor;

import java.util.List;
import java.util.Map;

import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;

public interface RepoConfigChangeInterceptor {
    void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> configChanges);
}
