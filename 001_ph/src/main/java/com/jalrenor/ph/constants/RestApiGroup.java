/*
 * Lombok's @UtilityClass makes these static; the values are lowercase identifiers for repository
 * info and listing, package and version info, download, upload, search, verify, auth and admin.
 */
package com.jalrenor.ph.constants;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RestApiGroup {
    public final String REPO_INFO = "repo_info";
    public final String REPO_LIST_PACKAGES = "repo_index";
    public final String PACKAGE_INFO = "pkg_info";
    public final String PACKAGE_VER_INFO = "pkg_ver_info";
    public final String DOWNLOAD = "download";
    public final String UPLOAD = "upload";
    public final String SEARCH = "search";
    public final String VERIFY = "verify";
    public final String AUTH = "auth";
    public final String REPO_ADMIN = "admin";
}
