package com.jalrenor.ph.acl.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.model.PackageArtifact;

/**
 * The host's package metadata index. Implemented by the host.
 */
public interface PackageMetadataServiceIndexHandler {

    void indexPackageAsync(PackageArtifact artifact, Multimap<String, String> additionalProperties);
}
