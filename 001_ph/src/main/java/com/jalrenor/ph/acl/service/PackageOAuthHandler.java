package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.model.sso.PackageSsoLoginModel;

import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import java.util.Optional;

/**
 * The host's OAuth/SSO login for package clients. Implemented by the host.
 */
public interface PackageOAuthHandler {

    Response handleLogin(String method, String name, String path, HttpServletRequest request,
                         @Nullable PackageSsoLoginModel packageSsoLoginModel);

    Optional<String> getNpmLoginHandler();
}
