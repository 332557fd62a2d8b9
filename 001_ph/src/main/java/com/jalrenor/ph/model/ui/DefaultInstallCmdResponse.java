/*
 * InstallCmdResponse implementation that keeps one package type and appends client install entries
 * in insertion order.
 */
package com.jalrenor.ph.model.ui;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.talleto.common.repo.PackageType;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"packageType"})))
public class DefaultInstallCmdResponse implements InstallCmdResponse {

    @Getter
    private final PackageType packageType;
    @Getter
    private final List<ClientType> clientTypes = new LinkedList<>();

    @Override
    public void addClientInstallCmd(@NonNull ClientType clientType) {
        clientTypes.add(clientType);
    }
}
