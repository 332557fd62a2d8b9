/*
 * Passes search requests through unchanged to the injected PackageMetadataClient.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.service.PackageMetadataClient;

import java.util.List;

public class PackageHandlerMetadataClientImpl implements PackageHandlerMetadataClient {

    private final PackageMetadataClient packageMetadataClient;

    public PackageHandlerMetadataClientImpl(PackageMetadataClient packageMetadataClient) {
        this.packageMetadataClient = packageMetadataClient;
    }

    @Override
    public List<PackageArtifact> search(String repoKey, String searchTerms, String limit) {
        // repoKey, searchTerms and the string-typed limit are forwarded exactly as received, and
        // the returned list is handed back as is.
        return packageMetadataClient.search(repoKey, searchTerms, limit);
    }
}
