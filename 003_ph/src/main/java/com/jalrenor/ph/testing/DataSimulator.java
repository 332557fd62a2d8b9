/*
 * Holds the in-memory state of simulated repositories: artifacts keyed by repository and path,
 * plus separate registries of local, remote and virtual repositories. putArtifact creates a
 * directory entry for each ancestor folder of a path, which getChildArtifacts,
 * getArtifactsUnderPath and removeArtifact rely on to treat a directory and everything below it as
 * one unit. A virtual repository keeps its member list sorted so priority-resolution repositories
 * come first and local ones before the rest, plus an optional default deployment repository that
 * must be one of the members. Lookups by an unknown key return null, an empty list or an empty map
 * rather than failing.
 */
package com.jalrenor.ph.testing;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DataSimulator {
    public static final String PATH_DELIMITER = "/";
    /**
     * Repository key to (path to data). Keys are stored exactly as given to putArtifact, while
     * getArtifact normalizes only the queried path, so stored paths must already lack a leading
     * "./" and trailing "/" to be found.
     */
    private final Map<String, Map<String, SimulatorData>> artifacts = Maps.newHashMap();
    /**
     * Virtual repository key to its members, in the resolution order set by createVirtualRepo.
     */
    private final Map<String, List<PackageRepoForTesting>> virtualSubRepos = Maps.newHashMap();
    private final Map<String, PackageRepoForTesting> remoteRepos = Maps.newHashMap();
    private final Map<String, PackageRepoForTesting> localRepos = Maps.newHashMap();
    private final Map<String, PackageRepoForTesting> virtualRepos = Maps.newHashMap();
    /**
     * Values may be null when a virtual repository has no default deployment repository.
     */
    private final Map<String, PackageRepoForTesting> virtualDefaultDeployment = Maps.newHashMap();

    public SimulatorData getArtifact(String repoKey, String path) {
        if (artifacts.get(repoKey) != null) {
            // Normalizes the query, for example "./a/b/" becomes "a/b"; only one leading "./" and
            // one trailing "/" are stripped.
            if (path.startsWith("./")) {
                path = StringUtils.substringAfter(path, "./");
            }
            if (path.endsWith("/")) {
                path = StringUtils.substringBeforeLast(path, "/");
            }
            return artifacts.get(repoKey).get(path);
        }
        return null;
    }

    public List<SimulatorData> getChildArtifacts(String repoKey, String dir) {
        List<SimulatorData> ret = new ArrayList<>();
        Map<String, SimulatorData> stringSimulatorDataMap = artifacts.get(repoKey);
        if (stringSimulatorDataMap != null) {
            for (String path : stringSimulatorDataMap.keySet()) {
                // The appended delimiter keeps "lib" from matching "library/x"; every descendant
                // at any depth matches, not only direct children.
                if (path.startsWith(dir + PATH_DELIMITER)) {
                    ret.add(getArtifact(repoKey, path));
                }
            }
        }
        return ret;
    }

    public Map<String, SimulatorData> getRepoArtifacts(String repoKey) {
        if (artifacts.get(repoKey) != null) {
            return artifacts.get(repoKey);
        }
        // Otherwise the stored map itself is returned, so changes made through it change the
        // store; a missing repository yields an immutable empty map.
        return Map.of();
    }

    public List<SimulatorData> getArtifactsUnderPath(final String repoKey, final String path) {
        // The entry itself comes first in the result, followed by its descendants only when it is
        // a directory.
        SimulatorData forRemove = getArtifact(repoKey, path);
        List<SimulatorData> res = new ArrayList<>();
        if (forRemove == null) {
            return res;
        }
        res.add(forRemove);
        if (forRemove.isDir()) {
            List<SimulatorData> childArtifacts = getChildArtifacts(repoKey, path);
            res.addAll(childArtifacts);
        }
        return res;
    }

    public void removeArtifact(String repoKey, String path) {
        if (artifacts.get(repoKey) == null) {
            return;
        }
        SimulatorData forRemove = getArtifact(repoKey, path);
        // Removing a directory also removes everything below it, using the prefix match in
        // getChildArtifacts.
        if (forRemove != null && forRemove.isDir()) {
            List<SimulatorData> childArtifacts = getChildArtifacts(repoKey, path);
            childArtifacts.forEach(child -> {
                // Each descendant is removed by the path recorded in its artifact, which equals
                // its map key for folder entries built by putArtifact.
                artifacts.get(repoKey).remove(child.getArtifact().getPath());
            });
        }
        // The entry is removed by the path as given, without the normalization that getArtifact
        // applies.
        artifacts.get(repoKey).remove(path);
    }

    public void putArtifact(String repoKey, String path, SimulatorData data) {
        // For "a/b/c.jar" the split gives [a, b, c.jar] and the loop runs for the first two,
        // adding folder entries "a" and then "a/b" before the artifact itself is stored.
        if (path.contains(PATH_DELIMITER)) {
            String[] subfolders = path.split(PATH_DELIMITER);
            String parent = "";
            for (int i = 0; i < subfolders.length - 1; i++) {
                if (parent.length() > 0) {
                    parent += PATH_DELIMITER;
                }
                String currentFolder = parent + subfolders[i];
                PackageArtifact packageArtifact = PackageArtifact.
                        builder().
                        file(false).
                        created(data.getArtifact().getCreated()).
                        path(currentFolder).
                        name(currentFolder).
                        repoKey(repoKey).
                        properties(ImmutableSetMultimap.of()).
                        build();

                // Folders get empty content and the dir flag, which getArtifactsUnderPath and
                // removeArtifact check; an existing folder entry is replaced, taking this
                // artifact's creation time.
                SimulatorData copy = new SimulatorData(packageArtifact, new byte[0]);
                copy.setDir(true);

                artifacts.
                        computeIfAbsent(repoKey, key -> Maps.newHashMap()).
                        put(currentFolder, copy);
                parent = parent + subfolders[i];
            }
        }
        artifacts.
                computeIfAbsent(repoKey, key -> Maps.newHashMap()).
                put(path, data);
    }


    public void createVirtualRepo(String repoKey, PackageRepoForTesting defaultDeploymentRepo, List<PackageRepoForTesting> repositories) {
        // A null default means none; a non-null one must be among the members or an
        // IllegalArgumentException is thrown before anything is registered.
        if (defaultDeploymentRepo != null && !repositories.contains(defaultDeploymentRepo)) {
            throw new IllegalArgumentException("defaultDeploymentRepo does not exist in virtual list");
        }
        // Sorts the caller's list in place and stores that same list: priority-resolution members
        // first, then local before non-local, with equal members keeping their given order because
        // List.sort is stable.
        repositories.sort((nextRepo, currentRepo) -> {
            if (currentRepo.isPriorityResolution() != nextRepo.isPriorityResolution()) {
                return nextRepo.isPriorityResolution() ? -1 : 1;
            }
            if (currentRepo.isLocal() != nextRepo.isLocal()) {
                return nextRepo.isLocal() ? -1 : 1;
            }
            return 0;
        });

        PackageRepoForTesting repo = new PackageRepoForTesting(this, repoKey, false, false);
        virtualRepos.put(repo.getKey(), repo);
        virtualSubRepos.put(repoKey, repositories);
        virtualDefaultDeployment.put(repo.getKey(), defaultDeploymentRepo);
    }

    public PackageRepoForTesting getDefaultDeploymentRepo(String virtualRepo) {
        return virtualDefaultDeployment.get(virtualRepo);
    }

    public void createLocalRepo(PackageRepoForTesting repository) {
        localRepos.put(repository.getKey(), repository);
    }

    public void createRemoteRepo(PackageRepoForTesting repository) {
        remoteRepos.put(repository.getKey(), repository);
    }

    public List<PackageRepoForTesting> getVirtualSubRepositories(String repoKey) {
        return virtualSubRepos.get(repoKey);
    }

    //better to merge all repos in one map
    public PackageRepoForTesting getRemoteRepo(String repoKey) {
        return remoteRepos.get(repoKey);
    }

    public PackageRepoForTesting getRepo(String repoKey) {
        // Looks in remote, then local, then virtual registries, so a key registered in more than
        // one resolves to the first match.
        if (remoteRepos.get(repoKey) != null) {
            return remoteRepos.get(repoKey);
        }
        if (localRepos.get(repoKey) != null) {
            return localRepos.get(repoKey);
        }
        if (virtualRepos.get(repoKey) != null) {
            return virtualRepos.get(repoKey);
        }
        return null;
    }

    //better to merge all repos in one map
    public PackageRepoForTesting getLocalRepo(String repoKey) {
        return localRepos.get(repoKey);
    }

    public void registerVirtual(String repoKey, RepositoryData defaultDeploymentRepo, RepositoryData... reposData) {
        // Members are resolved by key through getRepo in the given order; a key with no registered
        // repository becomes a null element.
        List<PackageRepoForTesting> repositories = Arrays.
                stream(reposData).
                sequential().
                map(repo -> getRepo(repo.getRepoKey())).
                collect(Collectors.toList());
        // The default is looked up among local repositories only, so a non-local default resolves
        // to null and is stored as no default.
        PackageRepoForTesting defaultDeployment = defaultDeploymentRepo != null ? getLocalRepo(defaultDeploymentRepo.getRepoKey()) : null;
        createVirtualRepo(repoKey, defaultDeployment, repositories);
    }

    public void cleanRepositoriesContent(String... repoKeys) {
        for (String repoKey : repoKeys) {
            // Drops only the stored artifacts; the repository registrations remain.
            artifacts.remove(repoKey);
        }
    }

    public Set<String> getAllVirtualRepos() {
        // Returns the registry's live key set, which reflects virtual repositories created later.
        return virtualRepos.keySet();
    }
}
