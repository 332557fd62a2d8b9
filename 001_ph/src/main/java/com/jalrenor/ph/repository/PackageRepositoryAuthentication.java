package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.model.PackageAuthenticationRequestContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies a package type's endpoint and maps its incoming HTTP requests to authentication
 * details.
 */
public interface PackageRepositoryAuthentication {
    /**
     * Get package type endpoint.
     * @return endpoint.
     */
    String getPackageEndPoint();

    /**
     * Parse the http servlet request and map to {@link PackageAuthenticationRequestContext}.
     * @param request {@link HttpServletRequest}
     * @return {@link PackageAuthenticationRequestContext}.
     */
    PackageAuthenticationRequestContext getAuthenticationRequestDetails(HttpServletRequest request);
}
