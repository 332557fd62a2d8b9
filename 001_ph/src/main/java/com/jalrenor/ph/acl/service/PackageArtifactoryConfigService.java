/*
 * Gives the handlers typed reads of repository properties with fallbacks, URLs that depend on the
 * client request, deployment-wide flags, and per-repository VCS, signing and package-type
 * settings. It also holds one write, which marks a repository as blacked out.
 */
package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.exception.PackageRepoNotFoundException;
import com.jalrenor.ph.acl.model.KeyPair;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsType;

import javax.servlet.http.HttpServletRequest;

import java.util.Map;

import org.talleto.common.repo.PackageType;

/**
 * The host's global and per-repository configuration. Implemented by the host.
 */
public interface PackageArtifactoryConfigService {

    /**
     * Each of these four typed getters takes the value to use as defaultValue and throws
     * PackageRepoDescriptorException when the repository's descriptor cannot be read.
     */
    String getStringFromRepoConfig(String repoKey, String propertyName, String defaultValue) throws PackageRepoDescriptorException;

    int getIntFromRepoConfig(String repoKey, String propertyName, int defaultValue) throws PackageRepoDescriptorException;

    boolean getBooleanFromRepoConfig(String repoKey, String propertyName, boolean defaultValue) throws PackageRepoDescriptorException;

    long getLongFromRepoConfig(String repoKey, String propertyName, long defaultValue) throws PackageRepoDescriptorException;

    /** The host's base URL as the client of {@code request} reaches it. */
    String getArtifactoryBaseUrl(HttpServletRequest request);

    String getPlatformContextUrl(HttpServletRequest request);

    /** The global configuration of a package type, as JSON. */
    String getGlobalPackageConfiguration(PackageType packageType);

    String getDockerAccessMethodType();

    boolean isSaaS();

    boolean isSkipDockerDns();

    int getRepoPort(String repoKey);

    /**
     * Both VCS reads take a remote repository key and fail with the descriptor exception.
     */
    PhVcsGitConfiguration getVcsConfigOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException;

    PhVcsType getVcsTypeOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException;

    KeyPair getRepoKeyPair(String repoKey) throws PackageRepoDescriptorException;

    boolean shouldVerifyBadClientChecksum(String repoKey) throws PackageRepoDescriptorException;

    /**
     * This read declares PackageRepoNotFoundException rather than the descriptor exception that
     * the other per-repository reads use.
     */
    Map<String, String> getPackageTypeConfig(String repoKey) throws PackageRepoNotFoundException;

    void setIsRepoBlackedOut(String repoKey, boolean isRepoBlackedOut);
}
