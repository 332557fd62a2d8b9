package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.model.PackageXrayGateStatus;

/**
 * The host's security-scan gate. Both methods have defaults so that a host without scanning can pass an empty
 * implementation: scanning is then off and no artifact has a gate status.
 */
public interface PackageXrayService {

    default boolean isXrayEnabledForRepo(String repoKey, boolean forceCheckEntitlement) {
        return false;
    }

    default PackageXrayGateStatus getArtifactXrayGateStatus(String repoKey, String path, boolean forceCheckEntitlement) {
        return null;
    }
}
