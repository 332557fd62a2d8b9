/*
 * Gives package handlers read access to server and repository configuration. This covers typed
 * system-property lookups scoped by a package descriptor key, the base and context URLs,
 * per-package-type general configuration objects, Docker access settings, remote VCS settings,
 * repository key pairs and custom package-type properties. Property getters take a caller-supplied
 * default, which per their contracts covers both a missing and an empty value. Lookups against
 * repository descriptors signal failure with PackageRepoDescriptorException instead.
 * setIsRepoBlackedOut is the only method that changes state.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.model.KeyPair;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsType;
import com.jalrenor.ph.model.PackageDescriptorKey;

import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.talleto.common.repo.PackageType;

public interface PackageHandlerArtifactoryConfigService {

    /**
     * Retrieves the string value of a system property based on its key
     * @param key - The key/name of the system property
     * @param packageType - The relevant package type
     * @param defaultValue - The default value to return if the system property does not exist
     * @return - The string value of the system property, or the default value if the property does not exist or is empty
     */
    String getStringValue(String key, PackageDescriptorKey packageType, String defaultValue);

    /**
     * Retrieves the integer value of a system property based on its key
     * @param key - The key/name of the system property
     * @param packageType - The relevant package type
     * @param defaultValue - The default value to return if the system property does not exist
     * @return - The integer value of the system property, or the default value if the property does not exist or is empty
     */
    int getIntValue(String key, PackageDescriptorKey packageType, int defaultValue);

    /**
     * Retrieves the boolean value of a system property based on its key
     * @param key - The key/name of the system property
     * @param packageType - The relevant package type
     * @param defaultValue - The default value to return if the system property does not exist
     * @return - The Boolean value of the system property, or the default value if the property does not exist or is empty
     */
    boolean getBooleanValue(String key, PackageDescriptorKey packageType, boolean defaultValue);

    /**
     * Retrieves the long number value of a system property based on its key
     * @param key - The key/name of the system property
     * @param packageType - The relevant package type
     * @param defaultValue - The default value to return if the system property does not exist
     * @return - The long value of the system property, or the default value if the property does not exist or is empty
     */
    long getLongValue(String key, PackageDescriptorKey packageType, long defaultValue);

    /**
     * Returns the configured base URL of the Artifactory instance.
     * @return The base URL of the running server
     */
    String getArtifactoryBaseUrl(@Nullable HttpServletRequest request);

    /**
     * Returns a configuration instance given its class.
     * @param packageType - The package type to get the general configuration descriptor for
     * @param clazz - The concrete {@link Class} of the configuration descriptor to return
     * @return - An instance of the configuration class, or null if none is available
     */
    @Nullable
    <T> T getGeneralConfig(PackageType packageType, Class<T> clazz);

    /**
     * Returns the configured method of access to a repository's Docker interface.
     * @return the configured access method type
     */
    String getDockerAccessMethodType();

    /**
     * Returns the port that the Docker repository should be accessed on.
     * @return The port of the repository
     */
    int getRepoPort(String repoKey);

    /**
     * @return "true" if this is SaaS
     */
    boolean isSaaS();

    /**
     * @return "true" if Docker DNS should be skipped
     */
    boolean isSkipDockerDns();

    /**
     * Retrieves the context URL of the current instance of Artifactory
     */
    String getPlatformContextUrl(HttpServletRequest request);

    /**
     * Returns the VCS configuration of a remote repo.
     * @param remoteRepoKey The key of remote repo to retrieve the configuration for
     * @return The configuration object to return
     * @throws PackageRepoDescriptorException If accessing the repository descriptor fails
     */
    PhVcsGitConfiguration getVcsConfigOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException;

    /**
     * Companion of getVcsConfigOfRemoteRepo that returns only the VCS type. It declares the same
     * descriptor exception for when the remote repository's descriptor cannot be accessed.
     */
    PhVcsType getVcsTypeOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException;

    /**
     * Returns the key pair configured for the specified repository.
     * @param repoKey The repo key to retrieve the key-pair for.
     * @return The {@link KeyPair} object
     * @throws PackageRepoDescriptorException if there was an error retrieving the configuration.
     */
    KeyPair getRepoKeyPair(String repoKey) throws PackageRepoDescriptorException;

    /**
     * Returns a boolean setting of the given remote repository, read through its descriptor. A
     * failed descriptor read surfaces as PackageRepoDescriptorException rather than as a default
     * value.
     */
    boolean shouldVerifyBadClientChecksum(String remoteRepoKey) throws PackageRepoDescriptorException;

    /**
     * Returns a list of Java Strings from a system property list
     * @param whiteList The key of the property to get the list of strings from
     * @param packageType The package type that the list represents
     * @return The list of strings
     */
    @NonNull
    List<String> getStringCollectionsValue(String whiteList, PackageDescriptorKey packageType);

    /**
     * Retrieves the custom properties configured in the package's descriptor.
     * @param repoKey the repo to get the configuration of
     * @return The map with the loaded properties, if available
     */
    Map<String, String> getPackageTypeConfig(String repoKey);

    /**
     * The one mutator in this interface: true marks the repository as blacked out, and false
     * clears the flag.
     */
    void setIsRepoBlackedOut(String repoKey, boolean blackedOut);
}
