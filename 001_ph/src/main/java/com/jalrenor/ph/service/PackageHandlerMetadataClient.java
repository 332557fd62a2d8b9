/*
 * Searches a repository for artifacts by image tag and version, returning the matches as a list.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.List;

public interface PackageHandlerMetadataClient {

    /**
     * Searches for artifacts with the given repository, image tag and version
     * @param  repoKey Repository key
     * @param  imageTag image tag
     * @param version The version
     */
    List<PackageArtifact> search(String repoKey, String imageTag, String version);
}
