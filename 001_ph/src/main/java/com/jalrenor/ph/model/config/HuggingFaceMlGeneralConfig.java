/*
 * Two boolean settings with Lombok accessors; equals and hashCode compare only these fields, not
 * inherited JsonBaseData state.
 */
package com.jalrenor.ph.model.config;

import com.jalrenor.ph.model.JsonBaseData;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class HuggingFaceMlGeneralConfig extends JsonBaseData {
    private boolean xetRemoteEnabled;
    private boolean xetRemoteEnabledExplicit;
}
