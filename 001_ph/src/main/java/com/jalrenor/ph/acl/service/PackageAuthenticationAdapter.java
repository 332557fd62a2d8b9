package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.model.PackageAuthenticationRequestContext;

import jakarta.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Tells the host how a package client's request is authenticated. Implemented by the package handlers.
 */
public interface PackageAuthenticationAdapter {

    @Nonnull
    PackageAuthenticationRequestContext getContext(HttpServletRequest request);
}
