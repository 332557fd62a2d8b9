package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageVerificationException;
import com.jalrenor.ph.acl.model.PackageArtifact;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;

/**
 * What the host asks the package handlers about the packages of a repository type. Implemented by the package handlers.
 */
public interface PackageSpecificationAdapter {

    boolean isPackageArtifact(String repoKey, String path);

    boolean isExpirable(String repoKey, PackageType packageType, String path) throws PackageException;

    boolean shouldExcludeFromReplication(PackageType packageType, String path) throws PackageException;

    boolean isLocallyGeneratedProperty(PackageType packageType, String propertyKey) throws PackageException;

    boolean isSupportedPackage(PackageType packageType);

    boolean isSupportedPackage(String repoKey);

    boolean hasReindex(RepoInfo repoInfo);

    boolean hasPartialReindex(PackageType packageType);

    boolean isViewable(String repoKey, String path);

    boolean shouldVerifyRemoteArtifact(PackageArtifact artifact);

    void verifyRemoteArtifactNotCorrupted(PackageArtifact artifact, InputStream is) throws PackageVerificationException;

    boolean shouldMarkOriginalPropertiesInBeforeEvents(String repoKey, String artifactPath);

    /** The values of {@code propertyKey} that may be mirrored to other instances. */
    Set<String> excludePropertyValueFromMirroring(String propertyKey, Set<String> propValues, PackageType packageType);

    /** {@code repos} narrowed to the repositories a virtual repository of the configured package type may contain. */
    Map<String, List<String>> getVirtualAllowedRepos(Map<String, String> packageTypeConfig, Map<String, List<String>> repos);
}
