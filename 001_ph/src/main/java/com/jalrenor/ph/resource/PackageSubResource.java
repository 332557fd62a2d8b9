/*
 * Binds an endpoint to one repository object and its key, which are stored as given once the
 * request has been passed up to the base class.
 */
package com.jalrenor.ph.resource;

import com.jalrenor.ph.repository.PackageRepository;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for package-handler endpoints that are bound to a specific package repository.
 * @param <T> Repository type that the resource is bound to.
 */

public abstract class PackageSubResource<T extends PackageRepository> extends SubResource<T> {

    /**
     * Typed as T, so subclasses get their concrete repository type without casts.
     */
    protected final T repository;
    protected final String repoKey;


    protected PackageSubResource(T repository, String repoKey, HttpServletRequest request) {
        super(request);
        this.repository = repository;
        this.repoKey = repoKey;
    }
}
