/*
 * Holds two boolean settings with Lombok accessors; equality ignores fields inherited from
 * JsonBaseData, as in the other general configs.
 */
package com.jalrenor.ph.model.config;

import com.jalrenor.ph.model.JsonBaseData;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class PypiGeneralConfig extends JsonBaseData {

    private boolean simpleJsonFormatEnabled;
    private boolean simpleJsonFormatEnabledExplicit;
}
