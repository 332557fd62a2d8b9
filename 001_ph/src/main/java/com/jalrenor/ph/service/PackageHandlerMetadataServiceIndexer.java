/*
 * Queues a package artifact for asynchronous indexing together with extra multi-valued properties.
 * Both arguments carry Lombok non-null annotations.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.model.PackageArtifact;

import lombok.NonNull;

public interface PackageHandlerMetadataServiceIndexer {

    /**
     * Requests asynchronous indexing of a package with additional properties.
     *
     * @param artifact artifact to be indexed
     * @param additionalProperties The additional properties to send
     */
    void indexPackageAsync(@NonNull PackageArtifact artifact, @NonNull Multimap<String, String> additionalProperties);
}
