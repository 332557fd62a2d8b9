/*
 * Jackson model of a git reference JSON object, holding the ref name, its url and the nested
 * object with its sha, type and url; unknown keys are ignored at both levels.
 */
package com.jalrenor.ph.go.model.git;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NoArgsConstructor;

@JsonInclude
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
public class GoGitRef {

  /**
   * Jackson fills these public fields after creating the object through the no-args constructor.
   */
  @JsonProperty("ref")
  public String ref;

  @JsonProperty("url")
  public String url;

  @JsonProperty("object")
  public RefObject refObject;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class RefObject {

    @JsonProperty("sha")
    String sha;

    @JsonProperty("type")
    String type;

    @JsonProperty("url")
    String url;

    public String getSha() {
      return sha;
    }

    public String getType() {
      return type;
    }

    public String getUrl() {
      return url;
    }
  }
}
