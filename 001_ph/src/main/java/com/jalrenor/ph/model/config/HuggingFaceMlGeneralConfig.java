package com.jalrenor.ph.model.config;

import com.jalrenor.ph.model.JsonBaseData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code include the fields inherited from JsonBaseData as well as the two flags
 * below.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class HuggingFaceMlGeneralConfig extends JsonBaseData {
    private boolean xetRemoteEnabled;
    private boolean xetRemoteEnabledExplicit;
}
