/*
 * Root of the endpoint hierarchy: it holds the servlet request of the current call and a logger
 * that every subclass inherits.
 */
package com.jalrenor.ph.resource;

import com.jalrenor.ph.repository.PackageDiscriminator;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all package-handler plugin REST endpoints.
 * @param <T> - The type of the repository this endpoint is accessed for
 */
public abstract class SubResource<T extends PackageDiscriminator> {

    /**
     * getClass() returns the runtime subclass, so log lines carry the concrete endpoint's name.
     */
    public final Logger log = LoggerFactory.getLogger(getClass());
    protected final HttpServletRequest request;

    protected SubResource(HttpServletRequest request) {
        this.request = request;
    }
}
