package com.jalrenor.ph.acl.vcs.git.release;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The part of GitHub's latest-release JSON ({@code repos/<org>/<repo>/releases/latest}) that is read: its tag.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhGithubLatestRelease {

    @JsonProperty("tag_name")
    private String tagName;
}
