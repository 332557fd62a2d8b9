package com.jalrenor.ph.repository;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Hooks around fetching from a remote registry. Both hooks default to no-op, so implementations
 * override only what they need.
 */
public interface PackageRemoteRepositoryEventListener {
    /**
     * Called after a remote package is downloaded.
     * @param artifact  info about the source
     */
    default void afterRemoteDownload(PackageArtifact artifact) {
    }

    /**
     * Called before http executor executes the request.
     * @param outgoingRequest outgoing http request.
     * @param packageRequestContext incoming request.
     * @param headers request headers.
     * @param repoKey repository key
     * @param path requested path
     */
    default void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, PackageRequestContext packageRequestContext,
                                                 Multimap<String, String> headers, String repoKey, String path) {

    }
}
