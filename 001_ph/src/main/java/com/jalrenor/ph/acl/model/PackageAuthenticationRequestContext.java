package com.jalrenor.ph.acl.model;

import lombok.Builder;
import lombok.Getter;

import javax.ws.rs.core.Response;

/**
 * How the host should authenticate a package client request: whether it may, whether anonymous access is
 * allowed, the user and token to act with, or the error response to send instead.
 */
@Getter
@Builder
public class PackageAuthenticationRequestContext {
    private final boolean authenticationAllowed;
    private final boolean anonymousRequestAllowed;
    private final Response responseError;
    private final String principleUserName;
    private final String authorizationToken;
}
