package com.jalrenor.ph.acl.model;

import com.google.common.collect.SetMultimap;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.talleto.common.repo.PackageType;

/**
 * An item (file or folder) stored by the host, as the host hands it to the handlers.
 * Not final: tests spy on it.
 */
@Getter
@Builder
@ToString(of = {"repoKey", "path"})
public class PackageArtifact {
    private final long id;
    private final boolean file;
    private final String repoKey;
    private final String path;
    private final String name;
    private final PackageType packageType;
    private final String md5;
    private final String sha1;
    private final String sha2;
    private final long length;
    private final long created;
    private final long lastUpdated;
    private final long lastModified;
    private final String createdBy;
    private final String modifiedBy;
    private final SetMultimap<String, String> properties;
    /** The properties before the change that an event is about. */
    private final SetMultimap<String, String> originalProperties;
}
