/*
 * Contract for a response pairing a package type with appended client install entries.
 */
package com.jalrenor.ph.model.ui;

import java.util.List;

import org.talleto.common.repo.PackageType;

public interface InstallCmdResponse {
    PackageType getPackageType();
    List<ClientType> getClientTypes();
    void addClientInstallCmd(ClientType clientType);
}
