/*
 * Immutable install-command entry for a client, created by builder or constructor;
 * DefaultInstallCmdResponse collects these.
 */
package com.jalrenor.ph.model.ui;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"command", "name", "type", "requiresToken"})))
public class ClientType {

    // Separate from ClientCommand.CommandType, so values of the two enums are not interchangeable.
    public enum CommandType {
        SINGLE_LINE,
        MULTI_LINE
    }

    @Getter
    private String command;
    @Getter
    private String name;
    @Getter
    private CommandType type;
    @Getter
    private boolean requiresToken;
}
