/*
 * Declares the entry points through which the host's REST layer reaches the package handlers:
 * reindexing a repository, resolving a sub-resource for a package type and request, and answering
 * package-info and native readme requests. All six methods may throw PackageException.
 */
package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.common.repo.PackageType;

/**
 * The REST resources the package handlers offer the host. Implemented by the package handlers.
 */
public interface PackageResourceServiceAdapter {

    /**
     * The async flag is a boxed Boolean, so a caller may pass null.
     */
    Response reindex(PackageType packageType, String repoKey, Boolean async) throws PackageException;

    /**
     * Returns Object rather than a declared type, so the caller gets whatever sub-resource the
     * package type offers for the given version.
     */
    Object getVersionedSubResource(PackageType packageType, String version, String repoKey, HttpServletRequest request) throws PackageException;

    /**
     * Unlike the other two sub-resource lookups, this one returns the typed PackageApiEndPoint and
     * is chosen by a bean identifier as well as the package type.
     */
    PackageApiEndPoint getPackageEndPointSubResource(PackageType packageType, String beanIdentifier, String context,
                                                     HttpServletRequest request) throws PackageException;

    Object getNonVersionedSubResource(PackageType packageType, String context, HttpServletRequest request) throws PackageException;

    Response getPackageInfo(String repoKey, String path) throws PackageException;

    Response getVersionNativeReadme(String type, String fullRepoPath) throws PackageException;
}
