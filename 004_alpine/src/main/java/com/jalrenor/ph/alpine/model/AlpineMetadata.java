/*
 * Package metadata as a Jackson-mapped bean, which AlpineIndexEntry copies field by field.
 * Property names map to snake_case (packageName as package_name), unknown JSON properties are
 * ignored, and null fields are left out when the bean is serialized.
 */
package com.jalrenor.ph.alpine.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AlpineMetadata implements Serializable {

  private String packageName;
  private String version;
  private String description;
  private String url;
  private String buildDate;
  private String maintainer;
  private String size;
  private String architecture;
  private String originPackage;
  private String commitHash;
  private String license;
  private String installIf;
  /**
   * Both lists start empty, so the add methods work right after the no-arg constructor; the
   * all-args constructor puts the passed lists in their place.
   */
  private List<String> contentList = new ArrayList<>();
  private List<String> dependencies = new ArrayList<>();
  private String controlChecksum;
  private String providerPriority;

  /**
   * Appends one item per call, unlike AlpineIndexEntry.addContent, which splits a space-separated
   * line and replaces its list; null or empty input is ignored.
   */
  public void addContent(String content) {
    if (isNotEmpty(content)) {
      this.contentList.add(content);
    }
  }

  public void addDependency(String dependency) {
    if (isNotEmpty(dependency)) {
      this.dependencies.add(dependency);
    }
  }

}
