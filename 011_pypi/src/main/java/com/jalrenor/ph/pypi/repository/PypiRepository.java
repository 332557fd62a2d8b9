/*
 * Declares the PyPI operations a package repository offers on top of the generic package
 * repository contract. These are per-package and whole-repository simple indexes, either as
 * objects or as streams and optionally narrowed by a scope, plus package download, form-based
 * upload and XML search. Implementations report the PyPI package type through the default method
 * unless they override it.
 */
package com.jalrenor.ph.pypi.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.resource.PypiFormRequest;
import com.jalrenor.ph.repository.PackageRepository;

import java.io.InputStream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.talleto.common.repo.PackageType;

public interface PypiRepository extends PackageRepository {

    default PackageType getPackageType() {
        return PackageType.PYPI;
    }

    /**
     * The package name selects one package's index within the repository named by repoKey, and the
     * result is declared non-null.
     */
    @NonNull PypiSimpleIndex getPackageIndex(@NonNull String repoKey, @NonNull String packageName) throws PackageException;

    Response downloadPackage(String repoKey, String path, HttpServletRequest httpRequest) throws PackageException;

    @NonNull PypiSimpleIndex getRepoIndex(String repoKey) throws PackageException;

    @NonNull InputStream getRepoIndexStream(String repoKey) throws PackageException;

    PypiSimpleIndex getScopedRepoIndex(String repoKey, String scope) throws PackageException;

    InputStream getScopedRepoIndexStream(String repoKey, String scope) throws PackageException;

    Response upload(String repoKey, PypiFormRequest pypiFormRequest, HttpServletRequest httpRequest) throws PackageException;

    /**
     * The XML request body is passed as a string, and the result may be null.
     */
    @Nullable String search(@NonNull String repoKey, @NonNull String xml) throws PackageException;

    /**
     * Same contract as search with an optional scope, where a null scope applies no scope filter.
     */
    String scopedSearch(@NonNull String repoKey, @NonNull String xml, @Nullable String scope) throws PackageException;
}
