/*
 * Immutable client command description with getters only, created either by the builder or by the
 * constructor.
 */
package com.jalrenor.ph.model.ui;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * The property names follow field order so bean-aware deserializers bind constructor arguments by
 * name; keep both in step when fields change.
 */
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"operation", "contentType", "command", "type", "requiresToken"})))
public class ClientCommand {

    public enum ContentType {
        COMMAND,
        CONFIG_FILE
    }

    public enum CommandType {
        SINGLE_LINE,
        MULTI_LINE
    }

    @Getter
    private String operation;
    @Getter
    private ContentType contentType;
    @Getter
    private String command;
    @Getter
    private CommandType type;
    @Getter
    private boolean requiresToken;
}
