/*
 * Chooses the authentication context for a servlet request by finding the first
 * PackageRepositoryAuthentication whose endpoint, prefixed with the context path, begins the
 * request URI, and lets that handler build the context. Requests matching no handler get a context
 * that forbids both authentication and anonymous access.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.PackageAuthenticationRequestContext;
import com.jalrenor.ph.acl.service.PackageAuthenticationAdapter;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;

import javax.servlet.http.HttpServletRequest;

import java.util.List;

import lombok.NonNull;

/**
 * Default implementation of {@link PackageAuthenticationAdapter}
 */
public class PackageHandlerAuthenticationAdapterImpl implements PackageAuthenticationAdapter {

    private final List<PackageRepositoryAuthentication> packageRepositoryAuthentications;

    public PackageHandlerAuthenticationAdapterImpl(List<PackageRepositoryAuthentication> packageRepositoryAuthentications) {
        this.packageRepositoryAuthentications = packageRepositoryAuthentications;
    }

    @NonNull
    public PackageAuthenticationRequestContext getContext(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        String contextPath = request.getContextPath();
        for (PackageRepositoryAuthentication packageAuthentication : packageRepositoryAuthentications) {
            // A plain string prefix test made in list order. With context path "/ctx" and endpoint
            // "/api/x", the URI "/ctx/api/x/pkg" matches. When one endpoint is a prefix of
            // another, whichever comes first in the list wins.
            if (requestUri.startsWith(contextPath.concat(packageAuthentication.getPackageEndPoint()))) {
                return packageAuthentication.getAuthenticationRequestDetails(request);
            }
        }

        return PackageAuthenticationRequestContext.builder()
                .authenticationAllowed(false)
                .anonymousRequestAllowed(false)
                .build();
    }
}
