/*
 * Immutable record of the repository and path an upload actually landed in.
 */
package com.jalrenor.ph.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PackageUploadResult {
    private final String realTargetRepo;
    private final String path;
}
