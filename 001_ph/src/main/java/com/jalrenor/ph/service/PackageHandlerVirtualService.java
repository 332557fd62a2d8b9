/*
 * Resolves a request against a virtual repository. One method returns a result typed by the
 * resolver controller and may return null; the other returns the first found response, using a
 * resolution function over PackageRepository types. Both accept a null request context.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageRepositoryResponseResolutionFunc;
import com.jalrenor.ph.virtual.PackageVirtualApiResolverController;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

public interface PackageHandlerVirtualService {

    @Nullable
    <T extends PackageRepository, U> U getResultFromVirtual(@Nullable PackageRequestContext requestContext, PackageVirtualApiResolverController<T, U> resolverController) throws PackageException;

    <T extends PackageRepository> Response getFirstFoundResponseFromVirtual(@Nullable PackageRequestContext requestContext, String extension, PackageRepositoryResponseResolutionFunc<T> repositoryFunc) throws PackageException;
}
