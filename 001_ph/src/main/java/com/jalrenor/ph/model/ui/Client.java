/*
 * A client name with an ordered, growable list of commands added through addCommand.
 */
package com.jalrenor.ph.model.ui;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

public class Client {
    @NonNull @Getter
    private final String name;
    @Getter
    private final List<ClientCommand> commands = new ArrayList<>();

    public void addCommand(@NonNull ClientCommand command) {
        commands.add(command);
    }

    public Client(@NonNull String name) {
        // A name such as "NPM" is stored as "npm"; Lombok rejects a null name with
        // NullPointerException before this line runs.
        this.name = name.toLowerCase();
    }
}
