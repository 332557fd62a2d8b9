/*
 * Serves PyPI requests for a virtual repository by delegating to the member repositories reached
 * through the virtual traversal service. Index and search calls build a PackageDownloadContext and
 * pass a controller, together with that controller's starting value, to getResultFromVirtual.
 * Downloads ask each non-cache member through getFirstFoundResponseFromVirtual and add a
 * long-lived Cache-Control header to the response. Uploads are forwarded to the virtual's default
 * deployment repository. Both collaborating services come from the single PackageHandlerService
 * given to the constructor.
 */
package com.jalrenor.ph.pypi.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.pypi.command.virtual.PypiGetPackageIndexController;
import com.jalrenor.ph.pypi.command.virtual.PypiRepoIndexController;
import com.jalrenor.ph.pypi.command.virtual.PypiSearchController;
import com.jalrenor.ph.pypi.model.PypiSearchResponse;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.resource.PypiFormRequest;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PypiVirtualRepository implements PypiRepository, PackageVirtualRepository<PackageMetadataRow> {

    /**
     * 31536000 seconds is 365 days of 86400 seconds, and "public" lets shared caches store the
     * response too.
     */
    private static final String CACHE_CONTROL_VALUE = "public, max-age=31536000";

    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerRepositoryService packageHandlerRepositoryService;

    public PypiVirtualRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        // The repository service is looked up once here and reused by upload.
        this.packageHandlerRepositoryService = packageHandlerService.repositoryService();
    }

    public void reindex(String repoKey) throws PackageException {
        throw new PackageException(501,
                "Not implemented",
                "Reindex was not yet implemented");
    }

    @Override
    public @NonNull PypiSimpleIndex getPackageIndex(@NonNull String repoKey, @NonNull String packageName) throws PackageException {
        log.debug("running pypi virtual getPackageIndex for repo key: {} and package name: {}", repoKey, packageName);
        // This is the only context in this class built with useLocalCache set, and its path
        // carries the package name rather than a file path.
        PackageDownloadContext downloadContext = PackageDownloadContext.builder()
                .repoKey(repoKey)
                .path(packageName)
                .useLocalCache(true)
                .build();

        PypiGetPackageIndexController getPackageIndexController = new PypiGetPackageIndexController();
        // The controller supplies the traversal behaviour, and getPackageIndex(packageName)
        // supplies the starting value it works from.
        PypiSimpleIndex index = packageHandlerService.virtualTraversal().getResultFromVirtual(downloadContext, getPackageIndexController, getPackageIndexController.getPackageIndex(packageName));

        if (log.isTraceEnabled()) {
            log.trace("Pypi virtual getPackageIndex return value: {}", index);
        }

        // A null index becomes PackageNotFoundException naming both the package and the
        // repository, which keeps the @NonNull return contract.
        return Optional.ofNullable(index).orElseThrow(() -> new PackageNotFoundException("Could not find index of package: " + packageName + " in repository: " + repoKey));
    }

    @Override
    public Response downloadPackage(String repoKey, String path, HttpServletRequest httpRequest) throws PackageException {
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, path);
        // Each member is called with its real repository key rather than the virtual key, so the
        // member's own downloadPackage resolves the path.
        Response response = packageHandlerService.virtualTraversal().getFirstFoundResponseFromVirtual(packageDownloadContext, repoKey, (repo, realRepo) -> {
            // Cache repositories are skipped; only non-cache repositories serve the download
            return !realRepo.isCache() ?
                    ((PypiRepository) repo).downloadPackage(realRepo.getKey(), path, httpRequest) :
                    Response.status(Response.Status.NOT_FOUND).build();
        });
        // The response may be null, so the header is only added when there is one; it is then
        // added whatever the response status.
        if (response != null) {
            // Allow to cache Pypi packages
            response.getHeaders().add(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_VALUE);
        }
        return response;
    }

    @Override
    public @NonNull PypiSimpleIndex getRepoIndex(String repoKey) throws PackageException {
        log.debug("Running pypi virtual getRepoIndex for repo key: {}", repoKey);
        // Unscoped and scoped repository indexes both use this fixed context path.
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, ".pypi/simple.html");

        // The false flag selects the unscoped index, while getScopedRepoIndex passes true plus the
        // scope.
        PypiRepoIndexController getRepoListController = new PypiRepoIndexController(false);
        PypiSimpleIndex index = packageHandlerService.virtualTraversal().getResultFromVirtual(downloadContext, getRepoListController, getRepoListController.getIndex());

        if (log.isTraceEnabled()) {
            log.trace("Pypi virtual getRepoIndex for repo {} returns value: {}", repoKey, index);
        }

        // A null traversal result fails here with NullPointerException, unlike getPackageIndex,
        // which throws PackageNotFoundException.
        return Objects.requireNonNull(index);
    }

    @Override
    public @NonNull InputStream getRepoIndexStream(String repoKey) throws PackageException {
        // The full index object is built first and only then converted to a stream for the caller.
        return this.getRepoIndex(repoKey).toInputStream();
    }

    @Override
    public PypiSimpleIndex getScopedRepoIndex(@NonNull String repoKey, @NonNull String scope) throws PackageException {
        log.debug("Running pypi virtual getScopedRepoIndex for repo: {} and scope {}", repoKey, scope);
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, ".pypi/simple.html");
        PypiRepoIndexController getRepoListController = new PypiRepoIndexController(true, scope);
        PypiSimpleIndex index = packageHandlerService.virtualTraversal().getResultFromVirtual(downloadContext, getRepoListController, getRepoListController.getIndex());

        log.debug("Pypi virtual getScopedRepoIndex for repo {} and scope {} returns value: {}", repoKey, scope, index);
        return Objects.requireNonNull(index);
    }

    @Override
    public InputStream getScopedRepoIndexStream(@NonNull String repoKey, @NonNull String scope) throws PackageException {
        return this.getScopedRepoIndex(repoKey, scope).toInputStream();
    }

    @Override
    public Response upload(String repoKey, PypiFormRequest pypiFormRequest, HttpServletRequest httpRequest) throws PackageException {
        try {
            // The virtual key is resolved to its default deployment repository key. That key is
            // used both to fetch the repository and as the repoKey of the forwarded upload.
            final String defaultDeploymentRepoRef = packageHandlerRepositoryService.getDefaultDeploymentRepoKey(repoKey);
            final PackageRepository pypiLocalRepository = packageHandlerRepositoryService.getPackageRepository(defaultDeploymentRepoRef);
            // The deployment repository is cast to PypiLocalRepository before the form and servlet
            // request are handed on unchanged.
            return ((PypiLocalRepository)pypiLocalRepository).upload(defaultDeploymentRepoRef, pypiFormRequest, httpRequest);
        } catch (PackageException e) {
            // Any 404, whether it comes from the key lookup, the repository lookup or the upload
            // itself, is reported as 400 with the "not defined" message. Every other status is
            // rethrown unchanged.
            if (e.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                String message = String.format("Default deployment repository for Pypi virtual '%s' is not defined.",
                        repoKey);
                log.warn(message);
                throw new PackageException(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.BAD_REQUEST.getReasonPhrase(), message);
            }
            throw e;
        }
    }

    @Override
    public @Nullable String search(@NonNull String repoKey, @NonNull String xml) throws PackageException {
        log.debug("called pypi search with virtual repo key: {} and xml: {}", repoKey, xml);
        // search and scopedSearch share runSearch, and here a null scope means an unscoped search.
        return this.runSearch(repoKey, xml, null);
    }

    @Override
    public @Nullable String scopedSearch(@NonNull String repoKey, @NonNull String xml, @Nullable String scope) throws PackageException {
        log.debug("called pypi scopedSearch with virtual repo key: {}, scope: {} and xml: {}", repoKey, scope, xml);
        return this.runSearch(repoKey, xml, scope);
    }

    private String runSearch(String repoKey, String xml, String scope) throws PackageException {
        // Search is not tied to a path, so the context carries an empty path and empty request
        // context info.
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, "");
        downloadContext.setRequestContextInfo("");
        PypiSearchController getPackageIndexController = new PypiSearchController();
        // The controller's starting value is built from the raw XML and the scope, and the
        // traversal returns the combined response, or null.
        PypiSearchResponse searchResults = packageHandlerService.virtualTraversal().getResultFromVirtual(downloadContext, getPackageIndexController, getPackageIndexController.getRepoSearchResult(xml, scope));

        // Results are iterated only when debug logging is on, so large result lists cost nothing
        // otherwise.
        if (log.isDebugEnabled()) {
            log.debug("pypi virtual scopedSearch return value: ");
            if (searchResults != null && searchResults.getResults() != null) {
                searchResults.getResults().forEach(result -> log.debug(result.toString()));
            } else {
                log.debug("null");
            }
        }

        // A null response passes through as null. An empty string from toString is treated as a
        // failed conversion to XML and raised as PackageInternalServerError, and any other string
        // is returned as the search answer.
        String resultString = searchResults == null ? null : searchResults.toString();
        if (resultString != null && resultString.isEmpty()) {
            throw new PackageInternalServerError("failed to marshal pypi search results object to xml");
        }

        return resultString;
    }
}
