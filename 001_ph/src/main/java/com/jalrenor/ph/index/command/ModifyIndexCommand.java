/*
 * Names an index and a key, plus a Byte-to-Byte function for that key's mask; DeleteCommand and
 * YankCommand preset the function. Equality compares all three fields.
 */
package com.jalrenor.ph.index.command;

import com.jalrenor.ph.index.storage.IndexedData;

import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Executes the operation on indexed data related to the masks.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class ModifyIndexCommand implements IndexCommand<IndexedData> {
    private final String indexName;
    private final String keyValueToModify;
    private final Function<Byte, Byte> operationOnMask;
}
