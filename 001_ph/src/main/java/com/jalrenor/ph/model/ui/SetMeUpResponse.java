/*
 * Response for one non-null package type that gathers clients in the order they are added.
 */
package com.jalrenor.ph.model.ui;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.talleto.common.repo.PackageType;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("packageType")))
public class SetMeUpResponse {
    // The constructor throws NullPointerException for a null type, so getPackageType never returns
    // null.
    @NonNull
    private final PackageType packageType;
    private final List<Client> clients = new ArrayList<>();

    public void addClient(@NonNull Client client) {
        clients.add(client);
    }
}
