package com.jalrenor.ph.acl.virtual.resolution;

/**
 * What a download or upload request addresses: a repository key and a path in it. Implemented by
 * PackageDownloadContext and by PackageUploadContext.
 */
public interface PackageRequestContext {
    String getRepoKey();

    String getPath();

    /** Text describing the request, used as the path of the resources resolved for it. */
    default String getRequestContextInfo() {
        return getPath();
    }

    /** A remote URL to fetch from instead of the repository URL plus path; null when none. */
    default String getAlternativeUrl() {
        return null;
    }

    /** The path of an entry inside a zip artifact at {@link #getPath()}; null when the whole artifact is meant. */
    default String getZipResourcePath() {
        return null;
    }
}
