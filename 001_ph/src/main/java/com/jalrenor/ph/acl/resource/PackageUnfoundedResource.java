package com.jalrenor.ph.acl.resource;

import lombok.Getter;

import org.talleto.common.resource.BaseResource;

import java.util.Map;

/** A resource that was not found (or not allowed), with the status and reason to answer with. */
@Getter
public class PackageUnfoundedResource implements BaseResource {
    private final String repoKey;
    private final String path;
    private final int statusCode;
    private final String reason;
    /** Extra response headers; may be null. */
    private final Map<String, String> additionalHeaders;

    public PackageUnfoundedResource(String repoKey, String path, int statusCode, String reason) {
        this(repoKey, path, statusCode, reason, null);
    }

    public PackageUnfoundedResource(String repoKey, String path, int statusCode, String reason,
            Map<String, String> additionalHeaders) {
        this.repoKey = repoKey;
        this.path = path;
        this.statusCode = statusCode;
        this.reason = reason;
        this.additionalHeaders = additionalHeaders;
    }

    @Override
    public boolean isFound() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }
}
