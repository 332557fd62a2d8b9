package com.jalrenor.ph.acl.model;

import lombok.Value;

/** Scope of a search: a repository and a path prefix in it ("" for the whole repository). */
@Value
public class PackageSearchContext {
    String repoKey;
    String path;
}
