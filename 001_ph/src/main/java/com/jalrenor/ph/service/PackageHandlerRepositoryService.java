/*
 * Declares the repository operations package handlers rely on: copying and moving artifacts,
 * reading and changing artifact attributes (properties), checking existence, undeploying, clearing
 * remote and virtual caches, resolving related repository keys, and classifying repositories as
 * local, remote, virtual, federated or smart. Attribute mutators come in single-level and
 * recursive forms. The mirroring-exclusion variants take the property key in two parts. Most
 * operations report failure through PackageException, while the local, remote and virtual checks
 * return plain booleans. isSmartRepo is the only method with a default body.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.repository.PackageRepository;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;

/**
 * Locations are always given as a repository key plus a path inside that repository. getAttributes
 * is annotated non-null, so callers can iterate its map directly. removeAttributes accepts a null
 * value set, and undeployArtifact has an overload whose mandatory flag throws when the artifact is
 * not found.
 */
public interface PackageHandlerRepositoryService {

    /**
     * Copies the item at sourcePath in sourceRepoKey to targetPath in targetRepoKey. All four
     * arguments are annotated non-null, and failures surface as PackageException.
     */
    void copy(@NonNull String sourceRepoKey, @NonNull String sourcePath, @NonNull String targetRepoKey, @NonNull String targetPath)
            throws PackageException;

    /**
     * Takes the same four non-null arguments as copy, but the target is a cache location rather
     * than a plain repository path.
     */
    void copyToCache(@NonNull String sourceRepoKey, @NonNull String sourcePath, @NonNull String targetRepoKey, @NonNull String targetPath)
            throws PackageException;

    /**
     * Relocates the item instead of duplicating it. Unlike copy and copyToCache, its parameters
     * carry no non-null annotations.
     */
    void move(String sourceRepoKey, String sourcePath, String targetRepoKey, String targetPath) throws PackageException;

    /**
     * Set the given attributes to the artifact indicated by the given path.
     *
     * @param repoKey      - repository key to modify the artifact's properties.
     * @param path         - the path of the artifact to modify its properties.
     * @param attributes   - The properties (attributes) to set on the artifact with the given name to override previous values.
     * @throws PackageException - in case of any error that might occur
     */
    void setAttributes(String repoKey, String path, Multimap<String, String> attributes)
            throws PackageException;

    /**
     * Set the given attributes to the artifact indicated by the given path.
     *
     * @param repoKey      - repository key to modify the artifact's properties.
     * @param path         - the path of the artifact to modify its properties.
     * @param attributes   - The properties (attributes) to set on the artifact with the given name to override previous values.
     * @param recursive  - a boolean flag to change the properties of the given repo-path's children.
     * @throws PackageException - in case of any error that might occur
     */
    void setAttributes(String repoKey, String path, Multimap<String, String> attributes,
                       boolean recursive)
            throws PackageException;

    /**
     * Adds the given attribute to the artifact indicated by the given path.
     *
     * @param repoKey     - repository key to modify the artifact's attribute.
     * @param path        - the path of the artifact to modify
     * @param name        - The name of the property
     * @param values      - The Value of the property
     * @throws PackageException - in case of any error that might occur
     */
    void addAttribute(String repoKey, String path, String name, Set<String> values)
            throws PackageException;

    /**
     * Adds the given attribute to the artifact indicated by the given path.
     *
     * @param repoKey     - repository key to modify the artifact's attribute.
     * @param path        - the path of the artifact to modify
     * @param name        - The name of the property
     * @param value       - The Value of the property
     * @param recursive   - a boolean flag to change the properties of the given repo-path's children.
     * @throws PackageException - in case of any error that might occur
     */
    void addAttribute(String repoKey, String path, String name, Set<String> value,
                      boolean recursive)
            throws PackageException;

    /**
     * Adds the given attribute values with mirroring exclusion handling to the artifact that maps to the given path.
     *
     * @param repoKey         - repository key to modify the artifact's attribute.
     * @param path            - the path of the artifact to modify
     * @param attributeKeyA   - the first key part of the property to add
     * @param attributeKeyB   - the second key part of the property to add
     * @param attributeValues - The values of the property to add with the given keys.
     * @param recursively     - a boolean flag to add the properties to all the artifacts under the given repo-path.
     * @throws PackageException - in case of any error that might occur
     */
    void addAttributeWithMirroringExclusionHandling(String repoKey, String path, String attributeKeyA,
                                                    String attributeKeyB, Set<String> attributeValues, boolean recursively)
            throws PackageException;

    /**
     * Return artifact's attributes.
     *
     * @param repoKey - repository key to look for artifacts' properties.
     * @param path        - the path of the artifact to retrieve its properties.
     * @throws PackageException - in case of any error that might occur
     */
    @NonNull
    Map<String, Collection<String>> getAttributes(String repoKey, String path) throws PackageException;

    /**
     * Deletes the given attributes from the artifact indicated by the given path.
     *
     * @param repoKey     - repository key to look for artifacts' properties.
     * @param path        - the path of the artifact to modify its property
     * @param attrKey     - The key of the property to delete
     * @param value       - The value of the property key to delete
     * @throws PackageException - in case of any error that might occur
     */
    void removeAttributes(String repoKey, String path, String attrKey, @Nullable Set<String> value)
            throws PackageException;

    /**
     * Deletes the given attributes from the artifact indicated by the given path.
     *
     * @param repoKey     - repository key to look for artifacts' properties.
     * @param path        - the path of the artifact to modify its property
     * @param attrKey     - The key of the property to delete
     * @param value       - The value of the property key to delete
     * @param recursively - a boolean flag to modify the given repo-path's children properties.
     * @throws PackageException - in case of any error that might occur
     */
    void removeAttributes(String repoKey, String path, String attrKey, @Nullable Set<String> value,
                          boolean recursively) throws PackageException;

    /**
     * Deletes the given attribute values with mirroring exclusion handling from the artifact that maps to the given path.
     *
     * @param repoKey        - repository key to look for artifacts' properties.
     * @param path           - The path of the artifact to modify
     * @param attributeKeyA  - The first key part of the property to delete
     * @param attributeKeyB  - The second key part of the property to delete
     * @param attributeValue - The values of the property to delete
     * @param recursively    - a boolean flag to remove the properties from all the artifacts under the given repo-path.
     * @throws PackageException - in case of any error that might occur
     */
    void removeAttributeWithMirroringExclusionHandling(String repoKey, String path, String attributeKeyA,
                                                       String attributeKeyB, Set<String> attributeValue, boolean recursively)
            throws PackageException;

    /**
     * Checks if the path points to a resource stored locally in a repository.
     *
     * @param repoKey - The key of the repository to check for existence in.
     * @param path - The path of the artifact in the repository to see if it exists
     * @return A boolean value signifying if the resource exists in the repository
     */
    boolean existsLocally(String repoKey, String path);

    /**
     * Checks if the path points to a resource on a repository.
     *
     * @param repoKey - The key of the repository to check for existence in.
     * @param path - The path of the artifact in the repository to see if it exists
     * @return A boolean value signifying if the resource exists in the repository
     */
    boolean exists(String repoKey, String path) throws PackageException;

    /**
     * Removes an artifact from the given repository.
     *
     * @param repoKey The key of the repository to use
     * @param artifactPath - The URI-path of the artifact to undeploy
     * @throws PackageException If there was an exception undeploying the artifact
     */
    void undeployArtifact(String repoKey, String artifactPath) throws PackageException;

    /**
     * Removes an artifact from the given repository
     *
     * @param repoKey The key of the repository to use
     * @param artifactPath - The URI-path of the artifact to undeploy
     * @param mandatory - Flag for throwing exception if the artifact was not found.
     * @throws PackageException If there was an exception undeploying the artifact
     */
    void undeployArtifact(String repoKey, String artifactPath, boolean mandatory) throws PackageException;

    /**
     * Undeploys a whole set of paths in one repository with a single call, rather than one path at
     * a time through undeployArtifact. Failures surface as PackageException.
     */
    void undeployArtifactsAtomically(String repoKey, Set<String> paths) throws PackageException;

    /**
     * Lists the sub-repositories of the given key as PackageRepo elements, and the request
     * argument may be null. The wildcard return type means callers read elements as PackageRepo
     * but cannot add to the list.
     */
    List<? extends PackageRepo> getSubRepositories(String repoKey, @Nullable HttpServletRequest request) throws PackageException;

    /**
     * Removes metadata from the cache of a virtual repository.
     *
     * @param virtualRepoKey The key of the repository to use
     * @param vcrUrlOrArtifactPath - The URI-path of the artifact to undeploy
     */
    void undeployVirtualMetadataCache(String virtualRepoKey, String vcrUrlOrArtifactPath);

    /**
     * T appears only in the return type, so the caller's assignment target picks it. If the stored
     * repository is a different type, a ClassCastException can occur at that assignment. The
     * result is declared non-null, so a failed lookup must arrive as PackageException.
     */
    @Nonnull
    <T extends PackageRepository> T getPackageRepository(String repoKey) throws PackageException;

    /**
     * Returns every repository that matches both the package type and the repository type, and
     * both arguments are required.
     */
    List<PackageRepo> getAllReposByType(@NonNull PackageType packageType, @NonNull RepoType repoType);

    /**
     * Declares the same not-found exception as getRemoteCacheRepoKey, so the boolean answers only
     * for a remote repository that can be found.
     */
    boolean isRemoteRepoOffline(@NonNull String remoteRepoKey) throws PackageNotFoundException;

    /**
     * Retrieves the remote repository cache key given the remote repo key
     * @param remoteRepoKey the remote repo key
     * @return the remote cache repo key
     * @throws PackageNotFoundException if the remote repo is not found
     */
    @NonNull
    String getRemoteCacheRepoKey(@NonNull String remoteRepoKey) throws PackageNotFoundException;

    /**
     * Retrieves the default deployment repository key of a virtual repository
     *
     * @param virtualRepoKey - The key of the virtual repository to get its default deployment repo
     * @return - A {@link String} representing the key of the default deployment repo
     * @throws PackageException - if there's an issue with fetching the default deployment key
     */
    @NonNull
    String getDefaultDeploymentRepoKey(@NonNull String virtualRepoKey) throws PackageException;

    /**
     * Clears a remote repository's cache
     * @param remoteRepoKey the remote repo key
     */
    void clearRemoteRepoCache(@NonNull String remoteRepoKey);

    /**
     * Answers whether the repository is federated. Unlike isRemoteRepo, isVirtualRepo and
     * isLocalRepo, it can throw PackageException.
     */
    boolean isFederatedRepo(@NonNull String repoKey) throws PackageException;

    /**
     * Removes an artifact or folder from remote repository caches.
     * @param repoKey The repository to remove the artifact from
     * @param path The path to remove (may be a file or folder)
     * @param recursive Whether a folder's children are removed as well
     * @throws PackageException if the removal fails
     */
    void removeFromRemoteRepoCaches(String repoKey, String path, boolean recursive) throws PackageException;

    /**
     * Plain classification check that declares no checked exception.
     */
    boolean isRemoteRepo(@NonNull String repoKey);

    /**
     * Retrieves the base-url of a remote or virtual repository.
     * @param remoteOrVirtualRepoKey The repo key of the remote or virtual repository
     * @return the base-URL of the repository.
     * @throws PackageException if the base-URL cannot be resolved
     */
    String getRemoteBaseUrl(@NonNull String remoteOrVirtualRepoKey) throws PackageException;

    /**
     * Returns whether the given repository is virtual. It declares no checked exception.
     */
    boolean isVirtualRepo(@NonNull String sourceRepoKey);

    /**
     * The default answers false for every key, so implementations that support smart repositories
     * must override it.
     */
    default boolean isSmartRepo(@NonNull String repoKey) {
        return false;
    }

    /**
     * Checks if a given path is accepted based on the repo's patterns
     * @param repoKey The repo to check the patterns on
     * @param path The URI-path of the potential artifact
     */
    boolean isPathAcceptedByRepo(@NonNull String repoKey, @NonNull String path);

    /**
     * Local counterpart of isRemoteRepo and isVirtualRepo, also without a checked exception.
     */
    boolean isLocalRepo(@NonNull String repoKey);

}
