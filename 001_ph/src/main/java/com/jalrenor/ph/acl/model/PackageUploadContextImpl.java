package com.jalrenor.ph.acl.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** An upload of {@code content} to {@code path} in {@code repoKey}; the setters chain. */
@Getter
@Setter
@Accessors(chain = true)
public class PackageUploadContextImpl implements PackageUploadContext {
    private String repoKey;
    private final String path;
    private InputStream content;
    private SetMultimap<String, String> attributes = HashMultimap.create();
    /** Created by the handlers themselves (e.g. index files), not by a client. */
    private boolean systemGenerated;
    private String sha1;
    private String md5;
    /** Headers of the client upload request. */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();

    public PackageUploadContextImpl(String repoKey, String path) {
        this.repoKey = repoKey;
        this.path = path;
    }

    public void addRequestHeaders(Map<String, String> headers) {
        requestHeaders.putAll(headers);
    }
}
