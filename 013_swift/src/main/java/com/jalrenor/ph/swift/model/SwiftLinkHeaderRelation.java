/*
 * Maps each constant to its literal link relation string, such as "latest-version" or
 * "swift-tools-version", which is read through the Lombok-generated getRel().
 */
package com.jalrenor.ph.swift.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SwiftLinkHeaderRelation {
    LATEST_VERSION("latest-version"),
    SUCCESSOR_VERSION("successor-version"),
    PREDECESSOR_VERSION("predecessor-version"),
    SERVICE_DOC("service-doc"),
    SERVICE_DESC("service-desc"),
    DUPLICATE("duplicate"),
    CANONICAL("canonical"),
    ALTERNATE("alternate"),
    PAYMENT("payment"),
    NEXT("next"),
    LAST("last"),
    FIRST("first"),
    PREV("prev"),
    SWIFT_TOOLS_VERSION("swift-tools-version"),
    FILENAME("filename");
    private final String rel;
}
