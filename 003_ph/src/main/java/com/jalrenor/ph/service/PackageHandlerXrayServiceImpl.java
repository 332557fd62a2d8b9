/*
 * Passes X-ray checks straight through to PackageXrayService, forwarding the repository key,
 * artifact path and forceCheckEntitlement flag unchanged and adding no logic of its own.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageXrayGateStatus;
import com.jalrenor.ph.acl.service.PackageXrayService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PackageHandlerXrayServiceImpl implements PackageHandlerXrayService {

    private final PackageXrayService xrayService;

    public PackageHandlerXrayServiceImpl(PackageXrayService xrayService) {
        this.xrayService = xrayService;
    }

    public boolean isXrayEnabledForRepo(String repoKey, boolean forceCheckEntitlement) {
        return xrayService.isXrayEnabledForRepo(repoKey, forceCheckEntitlement);
    }

    public PackageXrayGateStatus getArtifactXrayGateStatus(String repoKey, String path, boolean forceCheckEntitlement) {
        return xrayService.getArtifactXrayGateStatus(repoKey, path, forceCheckEntitlement);
    }
}
