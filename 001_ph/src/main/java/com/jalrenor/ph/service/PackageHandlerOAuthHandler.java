/*
 * Handles single sign-on login for package clients and returns a ready JAX-RS response. The login
 * model may be null.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.sso.PackageSsoLoginModel;

import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import java.util.Optional;

public interface PackageHandlerOAuthHandler {

    /**
     * Handles a login through SSO for package handler users.
     *
     * @return The JAX-RS response of the login attempt
     */
    Response handleLogin(String repoKey, String providerName, String redirectUri, HttpServletRequest request, @Nullable PackageSsoLoginModel loginModel);

    /**
     * Returns an empty Optional when no npm login handler is set, so callers must check for
     * presence.
     */
    Optional<String> getNpmLoginHandler();
}
