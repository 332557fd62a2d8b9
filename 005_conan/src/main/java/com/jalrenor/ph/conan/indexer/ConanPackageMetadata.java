/*
 * Holds the parsed conaninfo.txt data for one package binary. Jackson writes full_requires and
 * recipe_hash in snake case, as they appear in conaninfo.txt, and writes each Pair as a
 * two-element array.
 */
package com.jalrenor.ph.conan.indexer;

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

    public static class Pair {
        @Getter
        private String key;
        @Getter
        private String value;

        public Pair(String k, String v) {
            key = k;
            value = v;
        }

        /**
         * Makes a pair serialize as [key, value], for example ["os", "Linux"], instead of as an
         * object.
         */
        @JsonValue
        public List<String> getJson() {
            return Arrays.asList(key, value);
        }
    }
}
