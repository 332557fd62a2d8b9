package com.jalrenor.ph.swift.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Problem details (RFC 7807) returned by the Swift registry, alone or inside a release entry of releases.json.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SwiftProblem implements Serializable {
    private int status;
    private String title;
    private String detail;
}
