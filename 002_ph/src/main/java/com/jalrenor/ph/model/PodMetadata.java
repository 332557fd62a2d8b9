package com.jalrenor.ph.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

/**
 * A podspec (JSON form): name, version and the live source map are bound; every other key is kept
 * by JsonBaseData, so a read followed by a write returns the whole spec.
 */
@Getter
@Setter
public class PodMetadata extends JsonBaseData {

    private String name;
    private String version;
    private Map<String, Object> source = new LinkedHashMap<>();

    @JsonIgnore
    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }
}
