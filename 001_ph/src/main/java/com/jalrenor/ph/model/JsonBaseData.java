/*
 * Collects JSON properties a subclass does not declare into a map, so that a read followed by a
 * write keeps them.
 */
package com.jalrenor.ph.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for POJO that are used to serialize/de-serialize JSON. The properties that are NOT defined in the POJO
 * will be added to the additionalData map (and serialized as part of the JSON when writing).
 */
public abstract class JsonBaseData {

    private Map<String, Object> additionalData;

    @JsonAnyGetter
    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    @JsonAnySetter
    public void setAdditionalData(String name, Object value) {
        // The map is created lazily, so getAdditionalData stays null until an unknown property
        // arrives; a repeated name keeps only its last value.
        if (additionalData == null) {
            additionalData = new HashMap<>();
        }
        additionalData.put(name, value);
    }
}
