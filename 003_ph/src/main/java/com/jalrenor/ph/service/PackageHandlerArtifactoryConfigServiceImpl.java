/*
 * Serves the package handler's configuration needs by delegating every method to one
 * PackageArtifactoryConfigService. The typed repo-descriptor lookups (string, int, boolean, long
 * and string list) turn a PackageDescriptorKey into its property name and pass the caller's
 * default through. They convert the checked PackageRepoDescriptorException into an unchecked
 * PackageRuntimeException after a warn log. Global per-package-type configuration arrives as JSON
 * and is mapped onto a class the caller supplies, and null stands for data that is absent or
 * cannot be parsed. The remaining methods forward URL, Docker, SaaS, VCS, key-pair and blackout
 * settings unchanged, and the delegate is the only state held.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.exception.PackageRepoNotFoundException;
import com.jalrenor.ph.acl.exception.PackageRuntimeException;
import com.jalrenor.ph.acl.model.KeyPair;
import com.jalrenor.ph.acl.service.PackageArtifactoryConfigService;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsType;
import com.jalrenor.ph.model.PackageDescriptorKey;

import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;
import org.jfrog.common.JsonUtils;

/**
 * Default impl of {@link PackageHandlerArtifactoryConfigService}
 */
@Slf4j
public class PackageHandlerArtifactoryConfigServiceImpl implements PackageHandlerArtifactoryConfigService {

    /**
     * The only collaborator; the class keeps no state of its own, so each answer reflects whatever
     * the delegate returns at call time.
     */
    private final PackageArtifactoryConfigService packageArtifactoryConfigService;

    public PackageHandlerArtifactoryConfigServiceImpl(PackageArtifactoryConfigService packageArtifactoryConfigService) {
        this.packageArtifactoryConfigService = packageArtifactoryConfigService;
    }

    @Override
    public String getStringValue(String repoKey, PackageDescriptorKey key, String def) {
        try {
            // The default is applied by the delegate, not here, so what counts as a missing key is
            // decided there.
            return packageArtifactoryConfigService.getStringFromRepoConfig(repoKey, key.getPropertyName(), def);
        } catch (PackageRepoDescriptorException e) {
            // Only the internal reason goes to the log. The status, public reason, internal reason
            // and original cause are all carried into the unchecked exception, so callers need not
            // declare the checked descriptor exception.
            log.warn("Failed to get package repo descriptor key. repoKey: {}, descriptorKey: {} , reason:{}", repoKey, key, e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }
    }

    /**
     * Same lookup-and-translate pattern as getStringValue; the int, boolean and long variants
     * differ only in which delegate method they call.
     */
    public int getIntValue(String repoKey, PackageDescriptorKey key, int def) {
        try {
            return packageArtifactoryConfigService.getIntFromRepoConfig(repoKey, key.getPropertyName(), def);
        } catch (PackageRepoDescriptorException e) {
            log.warn("Failed to get package repo descriptor key. repoKey: {}, descriptorKey: {} , reason:{}", repoKey, key, e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }
    }

    public boolean getBooleanValue(String repoKey, PackageDescriptorKey key, boolean def) {
        try {
            return packageArtifactoryConfigService.getBooleanFromRepoConfig(repoKey, key.getPropertyName(), def);
        } catch (PackageRepoDescriptorException e) {
            log.warn("Failed to get package repo descriptor key. repoKey: {}, descriptorKey: {} , reason:{}", repoKey, key, e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }
    }

    public long getLongValue(String repoKey, PackageDescriptorKey key, long def) {
        try {
            return packageArtifactoryConfigService.getLongFromRepoConfig(repoKey, key.getPropertyName(), def);
        } catch (PackageRepoDescriptorException e) {
            log.warn("Failed to get package repo descriptor key. repoKey: {}, descriptorKey: {} , reason:{}", repoKey, key, e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }
    }

    public String getArtifactoryBaseUrl(HttpServletRequest httpRequest) {
        return packageArtifactoryConfigService.getArtifactoryBaseUrl(httpRequest);
    }

    @Nullable
    public <T> T getGeneralConfig(PackageType packageType, Class<T> configClass) {
        String json = packageArtifactoryConfigService.getGlobalPackageConfiguration(packageType);
        // isBlank treats null, empty and whitespace-only JSON the same way: no global
        // configuration, so null is returned.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            // Any exception from parsing or mapping is caught and logged at warn, so a malformed
            // document looks the same to callers as a missing one; both yield null, hence the
            // @Nullable contract.
            return JsonUtils.getInstance().readValue(json, configClass);
        } catch (Exception e) {
            log.warn("Failed to parse global package configuration for {}, reason: {}", configClass.getName(), e.getMessage());
            return null;
        }
    }

    public String getDockerAccessMethodType() {
        return packageArtifactoryConfigService.getDockerAccessMethodType();
    }

    public boolean isSaaS() {
        return packageArtifactoryConfigService.isSaaS();
    }

    public boolean isSkipDockerDns() {
        return packageArtifactoryConfigService.isSkipDockerDns();
    }

    public int getRepoPort(String repoKey) {
        return packageArtifactoryConfigService.getRepoPort(repoKey);
    }

    public String getPlatformContextUrl(HttpServletRequest httpRequest) {
        return packageArtifactoryConfigService.getPlatformContextUrl(httpRequest);
    }

    /**
     * Unlike the typed lookups, this method and the next three let the checked
     * PackageRepoDescriptorException propagate untranslated, so callers must handle it themselves.
     */
    @Override
    public PhVcsGitConfiguration getVcsConfigOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException {
        return packageArtifactoryConfigService.getVcsConfigOfRemoteRepo(remoteRepoKey);
    }

    public PhVcsType getVcsTypeOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException {
        return packageArtifactoryConfigService.getVcsTypeOfRemoteRepo(remoteRepoKey);
    }

    public KeyPair getRepoKeyPair(String repoKey) throws PackageRepoDescriptorException {
        return packageArtifactoryConfigService.getRepoKeyPair(repoKey);
    }

    public boolean shouldVerifyBadClientChecksum(String repoKey) throws PackageRepoDescriptorException {
        return packageArtifactoryConfigService.shouldVerifyBadClientChecksum(repoKey);
    }

    @NonNull
    public List<String> getStringCollectionsValue(String repoKey, PackageDescriptorKey key) {
        // The empty default means a missing key gives an empty list instead of null.
        // StringUtils.split treats adjacent commas as one and drops empty tokens but does not
        // trim, so "a,,b" becomes [a, b] while "a, b" becomes [a, " b"].
        String listValues = getStringValue(repoKey, key, "");
        return Arrays.stream(StringUtils.split(listValues, ',')).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    public Map<String, String> getPackageTypeConfig(String repoKey) {
        try {
            return packageArtifactoryConfigService.getPackageTypeConfig(repoKey);
        } catch (PackageRepoNotFoundException e) {
            // Here the translated exception is PackageRepoNotFoundException rather than the
            // descriptor exception, with the same propagation of status and reasons.
            log.warn("Failed to get package type config for repoKey: {}, reason:{}", repoKey, e.getInternalReason());
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        }
    }

    public void setIsRepoBlackedOut(String repoKey, boolean isRepoBlackedOut) {
        // Write-through only; no local flag is kept, so the blackout state can be read back only
        // through the delegate.
        packageArtifactoryConfigService.setIsRepoBlackedOut(repoKey, isRepoBlackedOut);
    }
}
