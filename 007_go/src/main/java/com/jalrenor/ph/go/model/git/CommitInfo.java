/*
 * Jackson model of a commit JSON object that keeps only the top-level sha and the nested
 * commit.committer.date path; unknown keys are ignored at each of the three levels, so every other
 * field is dropped.
 */
package com.jalrenor.ph.go.model.git;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitInfo {

    @JsonProperty("sha")
    String sha;

    @JsonProperty("commit")
    Commit commit;

    public String getSha() {
        return sha;
    }

    public Commit getCommit() {
        return commit;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Commit {
        @JsonProperty("committer")
        Committer committer;

        public Committer getCommitter() {
            return committer;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Committer {
        /**
         * The date is kept as the raw string from the JSON and is not parsed here.
         */
        @JsonProperty("date")
        String date;

        public String getDate() {
            return date;
        }
    }
}
