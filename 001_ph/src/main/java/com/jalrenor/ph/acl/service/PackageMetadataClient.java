package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.List;

/**
 * The host's package metadata search. Implemented by the host.
 */
public interface PackageMetadataClient {

    List<PackageArtifact> search(String repoKey, String searchTerms, String limit);
}
