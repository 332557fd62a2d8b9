/*
 * Serves a remote PyPI repository: package index, repository index, scoped index, download and
 * search are each delegated to a new remote command built on the shared PackageHandlerService,
 * while uploads and reindexing are refused. The repository index is computed with the injected
 * PypiRemoteIndexCalculator and serialized on demand for callers that want a stream. Search and
 * scoped search share one path that checks read permission on the repository root first. After a
 * remote download, metadata is extracted from supported files the user can read, and any failure
 * there is logged rather than thrown.
 */
package com.jalrenor.ph.pypi.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.command.remote.PypiRemoteDownloadPackageCommand;
import com.jalrenor.ph.pypi.command.remote.PypiRemoteGetDistributionCommand;
import com.jalrenor.ph.pypi.command.remote.PypiRemoteGetRepoIndexCommand;
import com.jalrenor.ph.pypi.command.remote.PypiRemoteGetScopedRepoIndexCommand;
import com.jalrenor.ph.pypi.command.remote.PypiRemoteSearchCommand;
import com.jalrenor.ph.pypi.command.remote.index.PypiRemoteIndexCalculator;
import com.jalrenor.ph.pypi.indexer.PypiMetadataExtractor;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.resource.PypiFormRequest;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PypiRemoteRepository implements PypiRepository, PackageRemoteRepository {

    private static final String UPLOAD_NOT_SUPPORTED =
            "Uploading to a remote PyPI repository is not supported";

    private final PackageHandlerService packageHandlerService;
    /**
     * Handed only to the repository index command; the scoped index, package index and search
     * commands do not receive it.
     */
    private final PypiRemoteIndexCalculator remoteIndexCalculator;

    public PypiRemoteRepository(PackageHandlerService packageHandlerService,
                                PypiRemoteIndexCalculator remoteIndexCalculator) {
        this.packageHandlerService = packageHandlerService;
        this.remoteIndexCalculator = remoteIndexCalculator;
    }

    public void reindex(String repoKey) throws PackageException {
        // Always fails with status 501; remote repositories offer no reindex.
        throw new PackageException(501, "Not implemented", "Reindex was not yet implemented");
    }

    @Override
    @NonNull
    public PypiSimpleIndex getPackageIndex(@NonNull String repoKey, @NonNull String packageName) throws PackageException {
        // The read check is made against the package name before the remote command is built.
        PypiUtils.checkReadPermission(packageHandlerService.securityService(), repoKey, packageName);
        return new PypiRemoteGetDistributionCommand(packageHandlerService).getDistribution(repoKey, packageName);
    }

    @Override
    @NonNull
    public Response downloadPackage(@NonNull String repoKey, @NonNull String path, @NonNull HttpServletRequest httpRequest)
            throws PackageException {
        return new PypiRemoteDownloadPackageCommand(packageHandlerService).downloadPackage(repoKey, path, httpRequest);
    }

    @Override
    public @NonNull PypiSimpleIndex getRepoIndex(String repoKey) throws PackageException {
        // A new command is built on every call, while the calculator instance is the one shared
        // across calls.
        return new PypiRemoteGetRepoIndexCommand(packageHandlerService, remoteIndexCalculator).getRepoIndex(repoKey);
    }

    @Override
    public @NonNull InputStream getRepoIndexStream(String repoKey) throws PackageException {
        // Serializes the computed index; unlike the local repository, there is no separate stream
        // command.
        return getRepoIndex(repoKey).toInputStream();
    }

    @Override
    public PypiSimpleIndex getScopedRepoIndex(String repoKey, String scope) throws PackageException {
        // The scope is passed through to the command here, unlike the local repository, which
        // ignores it.
        return new PypiRemoteGetScopedRepoIndexCommand(packageHandlerService).getScopedRepoIndex(repoKey, scope);
    }

    @Override
    public InputStream getScopedRepoIndexStream(String repoKey, String scope) throws PackageException {
        return getScopedRepoIndex(repoKey, scope).toInputStream();
    }

    @Override
    public Response upload(String repoKey, PypiFormRequest pypiFormRequest, HttpServletRequest httpRequest)
            throws PackageException {
        log.info(UPLOAD_NOT_SUPPORTED);
        // Always throws with status 400; the same message is logged at info and used for both
        // exception texts.
        throw new PackageException(400, UPLOAD_NOT_SUPPORTED, UPLOAD_NOT_SUPPORTED);
    }

    @Override
    @Nullable
    public String search(@NonNull String repoKey, @NonNull String xml) throws PackageException {
        log.debug("called pypi search with remote repo key: {} and xml: {}", repoKey, xml);
        // Passes a null scope into the path shared with scopedSearch.
        return runSearch(repoKey, xml, null);
    }

    @Override
    @Nullable
    public String scopedSearch(@NonNull String repoKey, @NonNull String xml, @Nullable String scope) throws PackageException {
        log.debug("called pypi scopedSearch with remote repo key: {}, scope: {} and xml: {}", repoKey, scope, xml);
        return runSearch(repoKey, xml, scope);
    }

    private String runSearch(@NonNull String repoKey, @NonNull String xml, @Nullable String scope) throws PackageException {
        // Both search entry points check read permission on the root '/' before contacting the
        // remote server; the result may be null, as the annotations allow.
        PypiUtils.checkReadPermission(packageHandlerService.securityService(), repoKey, "/");
        return new PypiRemoteSearchCommand(packageHandlerService).searchRemoteServer(repoKey, xml, scope);
    }

    public void afterRemoteDownload(PackageArtifact artifact) {
        // Null artifacts and unsupported extensions are skipped without logging.
        if (artifact != null) {
            String path = artifact.getPath();
            if (PypiUtils.isSupportedExtension(path)) {
                try {
                    PackageHandlerSecurityService securityService = packageHandlerService.securityService();
                    // Metadata is extracted only when the current user can read the path; the
                    // extractor's return value is not used here.
                    if (securityService.canRead(artifact.getRepoKey(), path)) {
                        new PypiMetadataExtractor(true, packageHandlerService).extract(artifact);
                    } else {
                        log.debug("Skipping on PyPI metadata extraction at {}: No read permissions.", path);
                    }
                } catch (Exception e) {
                    log.error("An unexpected exception occurred while trying to extract PyPI metadata at {}: {}",
                            path, e.getMessage());
                    log.debug("", e);
                }
            }
        }
    }
}
