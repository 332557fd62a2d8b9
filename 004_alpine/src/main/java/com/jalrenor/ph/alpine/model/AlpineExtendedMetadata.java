/*
 * Pairs package metadata with branch, repository and architecture; the all-args constructor is
 * package-private, so outside code builds instances through the builder.
 */
package com.jalrenor.ph.alpine.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
public class AlpineExtendedMetadata {
    private AlpineMetadata alpineMetadata;
    private String branch;
    private String repository;
    private String architecture;
}
