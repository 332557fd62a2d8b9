package com.jalrenor.ph.acl.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;

/**
 * Repositories, their items and item properties ("attributes") as the host keeps them. Implemented by the host.
 * An internal attribute is set by the package handlers themselves rather than by a user.
 */
public interface PackageRepoService {

    void setAttributes(String repoKey, String path, Multimap<String, String> attributes, boolean isInternalAttribute) throws PackageException;

    void addAttribute(String repoKey, String path, String key, Set<String> values, boolean isInternalAttribute) throws PackageException;

    /** Adds the values; {@code valueToExclude} is not mirrored to replicas unless {@code allowReplication}. */
    void addAttributeWithMirroringExclusionHandling(String repoKey, String path, String key, String valueToExclude,
                                                    Set<String> values, boolean allowReplication) throws PackageException;

    Map<String, Collection<String>> getAttributes(String repoKey, String path) throws PackageException;

    /** Removes the values of {@code key}, or the whole key when {@code values} is null or empty. */
    void removeAttributes(String repoKey, String path, String key, @Nullable Set<String> values, boolean isInternalAttribute) throws PackageException;

    void removeAttributeWithMirroringExclusionHandling(String repoKey, String path, String key, String valueToExclude,
                                                       Set<String> values, boolean allowReplication) throws PackageException;

    boolean existLocally(String repoKey, String path);

    void copy(String sourceRepoKey, String targetRepoKey, String sourcePath, String targetPath) throws PackageException;

    void copyToCache(String sourceRepoKey, String targetRepoKey, String sourcePath, String targetPath) throws PackageException;

    void move(String sourceRepoKey, String targetRepoKey, String sourcePath, String targetPath) throws PackageException;

    void undeployArtifact(String repoKey, String path);

    void undeployArtifact(String repoKey, String path, boolean pruneEmptyFolders);

    void undeployArtifactsAtomically(String repoKey, Set<String> paths) throws PackageException;

    /**
     * The members of the virtual repository {@code ctx.getRepoKey()} in resolution order; with
     * {@code filterDuplicateCacheRepos} a remote repository's cache is not listed next to the remote itself.
     */
    List<PackageRepo> getSubRepositories(PackageRequestContext ctx, boolean filterDuplicateCacheRepos) throws PackageException;

    /** Removes the metadata that virtual repositories containing {@code repoKey} cached under {@code path}. */
    void undeployVirtualMetadataCache(String repoKey, String path);

    List<PackageRepo> getAllReposByType(PackageType packageType, RepoType repoType);

    boolean isRemoteRepoOffline(String repoKey) throws PackageNotFoundException;

    String getRemoteCacheRepoKey(String remoteRepoKey) throws PackageNotFoundException;

    /** The repository a write to {@code repoKey} goes to: the key itself, or a virtual repository's deployment target. */
    String getDefaultDeploymentRepoKey(String repoKey) throws PackageException;

    void clearRemoteRepoCache(String remoteRepoKey);

    boolean isFederatedRepo(String repoKey) throws PackageException;

    void removeFromRemoteRepoCaches(String repoKey, String path, boolean recursive) throws PackageException;

    boolean isRemote(String repoKey);

    boolean isVirtual(String repoKey);

    boolean isLocal(String repoKey);

    boolean isPathAcceptedByRepo(String repoKey, String path);

    boolean isSmartRepo(String repoKey);

    String getRemoteRepoBaseUrl(String repoKey) throws PackageException;

    RepoInfo getRepoInfo(String repoKey) throws PackageException;

    PackageType getPackageType(String repoKey);
}
