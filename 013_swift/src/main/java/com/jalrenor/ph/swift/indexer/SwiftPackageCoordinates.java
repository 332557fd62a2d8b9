/*
 * Parses a repository path of the form scope/packageName/fileName into scope, package name and
 * version. The version comes from SwiftUtils.getNameAttributes.
 */
package com.jalrenor.ph.swift.indexer;

import com.jalrenor.ph.swift.utils.SwiftUtils;

import lombok.Builder;

@Builder
public record SwiftPackageCoordinates(String scope, String packageName, String version) {

    public static SwiftPackageCoordinates from(String path) {

        // The limit of 4 keeps any fourth segment, so "a/b/c/d" or a trailing slash gives four
        // parts and is rejected, just like a two-part path.
        String[] attributes = path.split("/", 4);
        if (attributes.length != 3) {
            throw new IllegalArgumentException("Swift package must consist of {scope}/{packageName}/{packageName}-{version}");
        }
        SwiftPackageCoordinates nameAttributes = SwiftUtils.getNameAttributes(attributes[2], attributes[1]);
        if (nameAttributes == null) {
            throw new IllegalArgumentException("Swift package name must consist of {packageName}-{version}");
        }

        String version = nameAttributes.version();
        String scope = attributes[0];
        String packageName = attributes[1];
        return SwiftPackageCoordinates.builder()
                .scope(scope)
                .packageName(packageName)
                .version(version)
                .build();
    }

}
