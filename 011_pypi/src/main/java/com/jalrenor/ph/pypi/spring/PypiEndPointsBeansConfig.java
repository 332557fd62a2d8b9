/*
 * Registers one prototype bean per PyPI endpoint under the pypiNew profile, each named pypi/
 * followed by an operation key. Every factory takes a repository, repoKey and request, and follows
 * the same pattern. If the PYPI package type is enabled, it builds the endpoint with the shared
 * PackageHandlerService; otherwise it returns null. The class extends PypiBeansConfig, so it
 * inherits the parent's repository, specification and resource factories and its
 * isPackageTypeEnabled check. Endpoint arguments are not fixed here. They reach each instance
 * later through executeEndpoint, whose cast rules each endpoint class defines.
 */
package com.jalrenor.ph.pypi.spring;

import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.endpoint.PypiDownloadPackageEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiDownloadPackageForReplicationEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiDownloadScopedPackageEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiDownloadScopedPackageForReplicationEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiGetPackageIndexEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiGetReleaseEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiGetScopedPackageIndexEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiHandleMultipartFormEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiHandleScopedSearchEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiHandleScopedSearchThroughSimpleEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiHandleSearchEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiHandleSearchThroughSimpleEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiListEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiRepoInfoEndPoint;
import com.jalrenor.ph.pypi.resource.endpoint.PypiScopedListEndPoint;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.talleto.common.repo.PackageType;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Configuration
@Profile("pypiNew")
public class PypiEndPointsBeansConfig extends PypiBeansConfig {
    public PypiEndPointsBeansConfig(PackageHandlerService packageService) {
        super(packageService);
    }

    /**
     * The bean name, not the method name, identifies this endpoint. A new endpoint needs its own
     * name string, prototype scope and the same PYPI check.
     */
    @Bean("pypi/pypi_download_package")
    @Scope("prototype")
    public PypiDownloadPackageEndPoint downloadPackageEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        // When PYPI is disabled the factory returns null instead of an endpoint, so whoever
        // resolves this bean must handle a null result.
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiDownloadPackageEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Takes the same inputs as the plain download factory. A separate name lets replication
     * requests resolve to their own endpoint class.
     */
    @Bean("pypi/pypi_download_package_for_replication")
    @Scope("prototype")
    public PypiDownloadPackageForReplicationEndPoint downloadPackageForReplicationEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiDownloadPackageForReplicationEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Scoped variants take the same constructor arguments. Scope values arrive later as
     * executeEndpoint parameters, as PypiScopedListEndPoint shows with its two String parameters.
     */
    @Bean("pypi/pypi_download_scoped_package")
    @Scope("prototype")
    public PypiDownloadScopedPackageEndPoint downloadScopedPackageEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiDownloadScopedPackageEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Combines the scoped and replication variants under one name of its own.
     */
    @Bean("pypi/pypi_download_scoped_package_for_replication")
    @Scope("prototype")
    public PypiDownloadScopedPackageForReplicationEndPoint downloadScopedPackageForReplicationEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiDownloadScopedPackageForReplicationEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The name says distribution while the class is PypiGetPackageIndexEndPoint. Because the name
     * string identifies the endpoint, renaming the class must not change it.
     */
    @Bean("pypi/pypi_get_distribution")
    @Scope("prototype")
    public PypiGetPackageIndexEndPoint getPackageIndexEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiGetPackageIndexEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Prototype scope matters here as for every endpoint: each instance keeps the request it was
     * built with, so one instance shared across requests would mix them up.
     */
    @Bean("pypi/pypi_get_release")
    @Scope("prototype")
    public PypiGetReleaseEndPoint getReleaseEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiGetReleaseEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Scoped counterpart of pypi/pypi_get_distribution. It also pairs a distribution name with a
     * package index class.
     */
    @Bean("pypi/pypi_get_scoped_distribution")
    @Scope("prototype")
    public PypiGetScopedPackageIndexEndPoint getScopedPackageIndexEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiGetScopedPackageIndexEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Builds the multipart form endpoint; this factory passes it no form data, which arrives later
     * through executeEndpoint.
     */
    @Bean("pypi/pypi_handle_multipart_form")
    @Scope("prototype")
    public PypiHandleMultipartFormEndPoint handleMultipartFormEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiHandleMultipartFormEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Scoped counterpart of pypi/pypi_handle_search, built with the same three arguments.
     */
    @Bean("pypi/pypi_handle_scoped_search")
    @Scope("prototype")
    public PypiHandleScopedSearchEndPoint handleScopedSearchEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiHandleScopedSearchEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Scoped counterpart of pypi/pypi_handle_search_through_simple.
     */
    @Bean("pypi/pypi_handle_scoped_search_through_simple")
    @Scope("prototype")
    public PypiHandleScopedSearchThroughSimpleEndPoint handleScopedSearchThroughSimpleEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiHandleScopedSearchThroughSimpleEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    @Bean("pypi/pypi_handle_search")
    @Scope("prototype")
    public PypiHandleSearchEndPoint handleSearchEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiHandleSearchEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The endpoint built here casts its first executeEndpoint parameter to InputStream, so the
     * caller must pass the request body stream there.
     */
    @Bean("pypi/pypi_handle_search_through_simple")
    @Scope("prototype")
    public PypiHandleSearchThroughSimpleEndPoint handleSearchThroughSimpleEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiHandleSearchThroughSimpleEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Maps pypi/pypi_list to the endpoint that returns getRepoIndex and ignores every
     * executeEndpoint parameter.
     */
    @Bean("pypi/pypi_list")
    @Scope("prototype")
    public PypiListEndPoint listEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiListEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Maps pypi/pypi_repo_info to the endpoint that returns repoInfo; it also ignores its
     * parameters.
     */
    @Bean("pypi/pypi_repo_info")
    @Scope("prototype")
    public PypiRepoInfoEndPoint repoInfoEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiRepoInfoEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Maps pypi/pypi_scoped_list to an endpoint that needs two String parameters, passed in order
     * to scopedRepoIndex.
     */
    @Bean("pypi/pypi_scoped_list")
    @Scope("prototype")
    public PypiScopedListEndPoint scopedListEndPoint(PypiRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiScopedListEndPoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }
}
