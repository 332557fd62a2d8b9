package com.jalrenor.ph.acl.virtual.resolution;

import com.google.common.collect.SetMultimap;

import java.io.InputStream;

/** A request to store {@link #getContent()} at the context path, with {@link #getAttributes()} set on it. */
public interface PackageUploadContext extends PackageRequestContext {
    InputStream getContent();

    SetMultimap<String, String> getAttributes();
}
