package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageVerificationException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.model.PackageViewInfo;

import jakarta.annotation.Nonnull;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is interface define package specification to represent unique package management platform.
 * Each supported platform must implement this with package type defined.
 */
public interface PackageSpecification extends PackageDiscriminator {

    /**
     * Check if the artifact supports an expiry period.
     *
     * @param path  artifact path.
     * @param repoKey repository key.
     * @return true if supported, otherwise false
     */
    default boolean isExpirable(String repoKey, @Nonnull String path) {
        // No artifact expires by default.
        return false;
    }

    /**
     * By default every path is replicated.
     */
    default boolean shouldExcludeFromReplication(@Nonnull String path) {
        return false;
    }

    /**
     * By default no property is treated as generated locally.
     */
    default boolean isLocallyGeneratedProperty(@Nonnull String propertyKey) {
        return false;
    }

    /**
     * Check if the given path is a package artifact based on package naming specification.
     *
     * @param path file path.
     *
     * @return true if matches package artifact specification, otherwise false.
     */
    boolean isPackageArtifact(String path);

    default boolean isPackageArtifact(String repoKey, String path) {
        return isPackageArtifact(path);
    }

    /**
     * Get artifactory resource view info based on the PH naming specification.
     * @param repoKey repository key.
     * @param path file path.
     * @return {@link PackageViewInfo}
     * @throws PackageException in case of any errors.
     */
    PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException;

    /**
     * Get package component id based on package platform specification.
     * @param repoKey repository key.
     * @param path file path.
     * @return Package component mapping for the selected package.
     * @throws PackageException in case of any error occurred.
     */
    default Map<String, String> getPackageComponentId(String repoKey, String path) throws PackageException {
        // Returns an empty, immutable map when the platform defines no component id, so callers
        // must not modify the result.
        return Map.of();
    }

    /**
     * Does the PH allow the package handler to verify remote package content
     * @param artifact  info about the source
     * @return true: the PH allows package handler to verify the package
     * else false
     */
    default boolean shouldVerifyRemoteArtifact(@Nonnull PackageArtifact artifact) {
        // Remote artifacts are not verified by default, so verifyRemoteArtifactNotCorrupted is
        // meant to run only when this returns true.
        return false;
    }

    /**
     * Verify that package download from remote registry doesn't contain any potential malicious code
     * @param artifact  info about the source
     * @param is package content extracted from remote registry
     * @throws PackageVerificationException exception if verification failed
     */
    default void verifyRemoteArtifactNotCorrupted(@Nonnull PackageArtifact artifact,
                                                  @Nonnull InputStream is) throws PackageVerificationException {
    }

    /**
     * Should the package file viewable
     * @param path  info about the file path
     * @return true: the PH call check access for package file.
     * else false
     */
    default boolean isFileViewable(String path) {
        // Package files are not viewable by default.
        return false;
    }

    /**
     * Does the PH allow the package handler to update properties before move, copy event.
     * @param artifactPath  info about the source path
     * @return true: the PH allows package handler to update properties
     * else false
     */
    default boolean shouldMarkOriginalPropertiesInBeforeEvents(String artifactPath) {
        // Original properties are not marked before move or copy by default.
        return false;
    }

    /**
     * Does the PH allow the package handler to perform any operation during propertySet event
     * @param propertyKey  property name
     * @param propValues property values
     * @return valid value set
     */
    default Set<String> excludePropertyValueFromMirroring(@Nonnull String propertyKey, @Nonnull Set<String> propValues) {
        // Returns the same set by default, so nothing is excluded from mirroring.
        return propValues;
    }

    /**
     * @param packageTypeConfig current virtual repository package type config.
     * @param repos list of current virtual repositories view.
     * @return updated list of repositories.
     */
    default Map<String, List<String>> getVirtualAllowedRepos(Map<String, String> packageTypeConfig, Map<String, List<String>> repos) {
        // Returns the input map unchanged by default, so all repositories stay visible.
        return repos;
    }

    /**
     * Whether the path is a file that the handler generates rather than one a user uploads; by
     * default none is.
     */
    default boolean isLocalGenerated(@Nonnull String path) {
        return false;
    }

    default boolean isSystemGenerated(@Nonnull final String path) {
        return isLocalGenerated(path);
    }
}
