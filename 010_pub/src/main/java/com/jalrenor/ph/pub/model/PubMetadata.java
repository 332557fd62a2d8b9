/*
 * Holds pubspec.yaml contents as bound by Jackson. Keys are matched in snake_case, so
 * devDependencies comes from dev_dependencies. Unknown keys are ignored and null fields are left
 * out when serialized. The constructor property names let the all-args constructor be used for
 * binding.
 */
package com.jalrenor.ph.pub.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Package metadata read from a pubspec.yaml file.
 */
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name", "version", "author", "homepage", "description", "repository", "environment", "dependencies", "devDependencies"})))
@NoArgsConstructor
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PubMetadata implements Serializable {
    private String name;
    private String version;
    private String author;
    private String homepage;
    private String description;
    private String repository;
    // Kept as untyped maps, so each value stays as the mapper produced it, whether a plain string
    // or a nested map.
    private Map<String, Object> environment;
    private Map<String, Object> dependencies;
    private Map<String, Object> devDependencies;
}
