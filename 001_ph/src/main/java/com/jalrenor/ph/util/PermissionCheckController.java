/*
 * Resolves the repositories permitted for an action on a managed repository and request URL, or
 * throws when not found.
 */
package com.jalrenor.ph.util;

import com.jalrenor.ph.acl.exception.PackageNotFoundException;

import javax.servlet.http.HttpServletRequest;

public interface PermissionCheckController {
    String getReposWithPermission(String repoToBeManaged, String requestUrl, String action, HttpServletRequest request) throws PackageNotFoundException;
}
