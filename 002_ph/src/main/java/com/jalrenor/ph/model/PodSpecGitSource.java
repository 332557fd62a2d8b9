/*
 * Holds the git source fields of a pod spec and builds an organization/repository/ref path from
 * them once both names and a tag or branch are non-blank.
 */
package com.jalrenor.ph.model;

import javax.annotation.Nullable;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

@Data
public class PodSpecGitSource {

    private String tag;
    private String branch;
    private String organization;
    private String repository;

    public boolean isValid() {
        return hasTagOrBranch() && StringUtils.isNotBlank(organization) && StringUtils.isNotBlank(repository);
    }

    @Nullable
    public String getGitUrlPart() {
        if (isValid()) {
            // Tag wins over branch when both are set; e.g. organization "a", repository "b", tag
            // "1.0", branch "main" gives "a/b/1.0".
            String urlSuffix = StringUtils.isNotBlank(tag) ? tag : branch;
            return String.join("/", organization, repository, urlSuffix);
        }

        return null;
    }

    private boolean hasTagOrBranch() {
        return StringUtils.isNotBlank(tag) || StringUtils.isNotBlank(branch);
    }
}
