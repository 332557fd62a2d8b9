/*
 * Adapts the injected PackageOAuthHandler to the PackageHandlerOAuthHandler interface. Both
 * methods forward their arguments and return the delegate's result unchanged.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.sso.PackageSsoLoginModel;
import com.jalrenor.ph.acl.service.PackageOAuthHandler;

import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import java.util.Optional;

public class PackageHandlerOAuthHandlerImpl implements PackageHandlerOAuthHandler {

    private final PackageOAuthHandler packageOAuthHandler;

    public PackageHandlerOAuthHandlerImpl(PackageOAuthHandler packageOAuthHandler) {
        this.packageOAuthHandler = packageOAuthHandler;
    }

    @Override
    public Response handleLogin(String method, String name, String path, HttpServletRequest request,
                                @Nullable PackageSsoLoginModel packageSsoLoginModel) {
        // packageSsoLoginModel may be null and is forwarded as null. Building the Response is left
        // entirely to the delegate.
        return packageOAuthHandler.handleLogin(method, name, path, request, packageSsoLoginModel);
    }

    @Override
    public Optional<String> getNpmLoginHandler() {
        // An empty Optional from the delegate is returned as is.
        return packageOAuthHandler.getNpmLoginHandler();
    }
}
