/*
 * Reports whether gating is enabled for a repository, virtual or not, and an artifact's gate
 * status.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageXrayGateStatus;

public interface PackageHandlerXrayService {
    boolean isXrayEnabledForRepo(String repoKey, boolean virtual);

    PackageXrayGateStatus getArtifactXrayGateStatus(String repoKey, String artifactPath, boolean remote);
}
