/*
 * A release entry holding a URL and an optional problem. It counts as valid only while problem is
 * null, and null fields are left out of the JSON.
 */
package com.jalrenor.ph.swift.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SwiftRelease implements Serializable {
    private String url;
    private SwiftProblem problem;

    public SwiftRelease(String url) {
        this.url = url;
    }

    @JsonIgnore
    public boolean isValid() {
        return problem == null;
    }
}
