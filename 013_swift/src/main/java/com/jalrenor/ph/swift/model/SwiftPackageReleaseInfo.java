/*
 * Jackson-mapped holder that SwiftReleaseIndexer fills and uploads; because of NON_NULL, an unset
 * field such as metadata is left out of the JSON.
 */
package com.jalrenor.ph.swift.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The release information document of a Swift package release (release_info.json).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SwiftPackageReleaseInfo {
    private String id;
    private String version;
    private List<Resource> resources;
    private JsonNode metadata;
    private String publishedAt;

    /**
     * One downloadable asset. The indexer sets the resource name, the source-archive content type
     * and the archive's SHA-256 hex checksum.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Resource {
        private String name;
        private String type;
        private String checksum;
    }
}
