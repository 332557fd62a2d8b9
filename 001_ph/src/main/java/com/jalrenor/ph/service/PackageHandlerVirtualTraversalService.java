package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

public interface PackageHandlerVirtualTraversalService {

    /**
     * Traverses resolved virtual repositories and handles each using {@link PackageRepositoryResolutionFunc},
     * stopping the traversal once a result is produced.
     *
     * @param requestContext          context.
     * @param virtualApiResolver      A {@link PackageVirtualApiResolver} for API resolution.
     * @param repositoryResolutionFunc A function to execute for each repository in a virtual hierarchy.
     * @param <T>                      the type of repository context to use when resolving.
     * @param <U>                      type of resolution result.
     * @return The first result from {@code repositoryResolutionFunc}.
     * @throws PackageException If there is an issue handling the resolution.
     */
    @Nullable
    <T extends PackageRepository, U> U getResultFromVirtual(
            @Nullable final PackageRequestContext requestContext,
            final PackageVirtualApiResolver virtualApiResolver,
            final PackageRepositoryResolutionFunc<T, U> repositoryResolutionFunc) throws PackageException;

    /**
     * Helper to get the first response produced from all virtual resolution or the task completion response
     * if not present.
     *
     * @param requestContext context.
     * @param path   the path to resolve
     * @param repositoryResolutionFunc function to execute.
     * @param <T>                         the type of repository context to use when resolving.
     * @return First produced response if present, all repositories empty response otherwise.
     * @throws PackageException If there is an issue handling the resolution.
     */
    <T extends PackageRepository> Response getFirstFoundResponseFromVirtual(
            @Nullable final PackageRequestContext requestContext,
            final String path,
            final PackageRepositoryResolutionFunc<T, Response> repositoryResolutionFunc)
            throws PackageException;
}
