package com.jalrenor.ph.acl.listener.artifact;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageCancelException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.common.repo.PackageType;

/**
 * Storage events the host fires for artifacts of package repositories. The before/isAllowed hooks may veto the
 * operation with a {@link PackageCancelException}.
 */
public interface PackageArtifactEventListener {

    void beforeCreate(PackageArtifact artifact, Map<String, String> repoConfig) throws PackageCancelException;

    void afterCreate(PackageArtifact artifact) throws PackageCancelException;

    void afterRemoteDownload(PackageArtifact artifact);

    void afterMove(PackageArtifact source, PackageArtifact target);

    void afterCopy(PackageArtifact source, PackageArtifact target);

    void beforeDelete(String repoKey, String path, PackageArtifactEventListenerContext context);

    void afterDelete(PackageArtifact artifact);

    boolean isCopyOrMoveAllowed(PackageArtifact artifact, String targetRepoKey, String targetPath) throws PackageCancelException;

    boolean isDirCopyOrMoveAllowed(String targetRepoKey, String targetPath) throws PackageCancelException;

    void afterPropertyChange(PackageArtifact artifact, String key, boolean delete, String... values);

    /** Called before a remote repository sends {@code outgoingRequest} upstream; {@code headers} may be changed. */
    void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, @Nullable PackageRequestContext packageRequestContext,
                                         Multimap<String, String> headers, PackageType packageType, String repoKey, String path);
}
