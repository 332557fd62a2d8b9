/*
 * Forwards each package indexing call unchanged to the metadata service index handler given at
 * construction, adding no logic of its own, so how and when indexing actually runs is up to that
 * handler.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.service.PackageMetadataServiceIndexHandler;

import lombok.NonNull;

public class PackageHandlerMetadataServiceIndexerImpl implements PackageHandlerMetadataServiceIndexer {

    private final PackageMetadataServiceIndexHandler packageMetadataServiceIndexHandler;

    public PackageHandlerMetadataServiceIndexerImpl(PackageMetadataServiceIndexHandler packageMetadataServiceIndexHandler) {
        this.packageMetadataServiceIndexHandler = packageMetadataServiceIndexHandler;
    }

    @Override
    public void indexPackageAsync(@NonNull PackageArtifact artifact, @NonNull Multimap<String, String> additionalProperties) {
        packageMetadataServiceIndexHandler.indexPackageAsync(artifact, additionalProperties);
    }
}
