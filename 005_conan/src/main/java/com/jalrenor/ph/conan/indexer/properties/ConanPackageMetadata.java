/*
 * Carries the fields parsed from conaninfo text plus the raw text itself; two of the fields are
 * given the JSON names full_requires and recipe_hash.
 */
package com.jalrenor.ph.conan.indexer.properties;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConanPackageMetadata implements Serializable {
    private List<Pair> settings;
    private List<Pair> options;
    @JsonProperty("full_requires")
    private List<String> fullRequires;
    @JsonProperty("recipe_hash")
    private String recipeHash;
    private String content;

    @Getter
    public static class Pair {
        private String key;
        private String value;

        public Pair(String k, String v) {
            this.key = k;
            this.value = v;
        }

        /**
         * Serializes each pair as a two-element JSON array, so os=Linux appears as ["os","Linux"].
         */
        @JsonValue
        public List<String> getJson() {
            return Arrays.asList(key, value);
        }
    }
}
