/*
 * Serves a local PyPI repository by handing each index, search, download and upload request to a
 * new command object built on the shared PackageHandlerService, with read permission checked first
 * for package index and search. Storage callbacks for create, delete, copy, move and import keep
 * the PyPI index in step through one PypiIndexHandler. Two flags, read once at construction,
 * decide whether created, copied or moved artifacts are rejected for file names that are not
 * normalized or that disagree with the name and version in their metadata. Every rejection is a
 * PackageCancelException with status 403.
 */
package com.jalrenor.ph.pypi.repository;

import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageCancelException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.command.local.PypiLocalDownloadPackageCommand;
import com.jalrenor.ph.pypi.command.local.PypiLocalGetPackageIndexCommand;
import com.jalrenor.ph.pypi.command.local.PypiLocalGetRepoIndexCommand;
import com.jalrenor.ph.pypi.command.local.PypiLocalSearchCommand;
import com.jalrenor.ph.pypi.command.local.PypiLocalUploadCommand;
import com.jalrenor.ph.pypi.constant.PypiSystemProperties;
import com.jalrenor.ph.pypi.handler.PypiIndexHandler;
import com.jalrenor.ph.pypi.indexer.PypiIndexReader;
import com.jalrenor.ph.pypi.indexer.PypiMetadataExtractor;
import com.jalrenor.ph.pypi.model.PypiMetadata;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.resource.PypiFormRequest;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PypiLocalRepository implements PypiRepository, PackageLocalRepository {

    public static final String REJECT_ARTIFACT_DUE_MISSING_METADATA =
            "Action prevented due to Enforce Layout policy - could not find metadata file to compare";
    /**
     * Filled by the layout check: first the artifact file name, then the metadata name and version
     * joined by a hyphen, for example 'foo-1.0'.
     */
    public static final String REJECT_ARTIFACT_DUE_MISMATCH_IN_METADATA =
            "Action prevented due to Enforce Layout policy - package file name/version '%s' does not match the " +
                    "package internal name/version '%s' in the metadata file";
    /**
     * Filled with the artifact file name only.
     */
    public static final String REJECT_ARTIFACT_DUE_NOT_FOLLOWING_NAMING_CONVENTIONS =
            "Action prevented due to artifact file name normalization requirements - artifact name '%s' " +
                    "does not conform to normalized requirements";

    /**
     * Both enforcement flags are read once here in the constructor, so changing the system
     * properties later does not affect an existing instance.
     */
    private final boolean shouldEnforceLayout;
    private final boolean shouldEnforceNamingConventions;
    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerSecurityService securityService;
    private final PypiIndexHandler indexHandler;

    public PypiLocalRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        securityService = packageHandlerService.securityService();
        // One index handler is created per repository object and shared by reindexing and every
        // storage callback below.
        indexHandler = new PypiIndexHandler(packageHandlerService);
        shouldEnforceLayout = packageHandlerService.systemPropsService()
                .getBooleanValue(PypiSystemProperties.PYPI_ENFORCE_LAYOUT.name(),
                        PypiSystemProperties.PYPI_ENFORCE_LAYOUT.defaultValue());
        shouldEnforceNamingConventions = packageHandlerService.systemPropsService()
                .getBooleanValue(PypiSystemProperties.PYPI_ENFORCE_NAMING_NORMALIZATION.name(),
                        PypiSystemProperties.PYPI_ENFORCE_NAMING_NORMALIZATION.defaultValue());
    }

    /**
     * Synchronous reindex, the same as reindex(repoKey, false).
     */
    public void reindex(String repoKey) throws PackageException {
        reindex(repoKey, false);
    }

    public void reindex(String repoKey, boolean async) throws PackageException {
        // Requires manage permission at the repository root (empty path); without it the call
        // fails with 403 before any indexing starts.
        if (securityService.canManage(repoKey, "")) {
            indexHandler.reindexRepo(repoKey, async);
        } else {
            throw new PackageException(403, "Forbidden", "User has no " +
                    "permissions execute reindex for repository " + repoKey);
        }
    }

    @Override
    @NonNull
    public PypiSimpleIndex getPackageIndex(@NonNull String repoKey, @NonNull String packageName) throws PackageException {
        // The read check is made against the package name before the command is built.
        PypiUtils.checkReadPermission(packageHandlerService.securityService(), repoKey, packageName);
        return new PypiLocalGetPackageIndexCommand(packageHandlerService).getPackageIndex(repoKey, packageName);
    }

    @Override
    public Response downloadPackage(@NonNull String repoKey, @NonNull String path, HttpServletRequest httpRequest)
            throws PackageException {
        return new PypiLocalDownloadPackageCommand(packageHandlerService).downloadPackage(repoKey, path, httpRequest);
    }

    @Override
    @NonNull
    public PypiSimpleIndex getRepoIndex(String repoKey) throws PackageException {
        // The index stream comes from the local index command and is parsed here; an IOException
        // is logged with its stack at debug and its message at warn, then rethrown as
        // PackageInternalServerError.
        InputStream indexStream = getRepoIndexStream(repoKey);
        try {
            PypiSimpleIndex pypiSimpleIndex = PypiIndexReader.read(indexStream);
            return pypiSimpleIndex;
        } catch (IOException e) {
            log.debug("Failed to read index file for repo {}.", repoKey, e);
            log.warn("Failed to read index file for repo {}. Message: {}", repoKey, e.getMessage());
            throw new PackageInternalServerError("Failed to read index file", e);
        }

    }

    @Override
    @NonNull
    public InputStream getRepoIndexStream(String repoKey) throws PackageException {
        // Unlike the remote repository, which serializes a computed index, the local index is
        // returned directly as the stream from the command.
        return new PypiLocalGetRepoIndexCommand(packageHandlerService).getRepoIndex(repoKey);
    }

    @Override
    public PypiSimpleIndex getScopedRepoIndex(String repoKey, String scope) throws PackageException {
        // Local repositories have no scopes, so the scope argument is ignored and the whole
        // repository index is returned.
        return getRepoIndex(repoKey);
    }

    @Override
    public InputStream getScopedRepoIndexStream(String repoKey, String scope) throws PackageException {
        // Goes through the parsed index and serializes it back, rather than returning the raw
        // stream from getRepoIndexStream.
        return getScopedRepoIndex(repoKey, scope).toInputStream();
    }

    @Override
    public Response upload(String repoKey, PypiFormRequest pypiFormRequest, HttpServletRequest httpRequest) throws PackageException {
        // The servlet request is not passed on; the command works from the repository key and form
        // data only.
        return new PypiLocalUploadCommand(packageHandlerService).upload(repoKey, pypiFormRequest);
    }

    @Override
    public String search(@NonNull String repoKey, @NonNull String xml) throws PackageException {
        log.debug("called pypi search with local repo key: {} and xml: {}", repoKey, xml);
        // Read permission is checked on the repository root '/', since a search spans every
        // package.
        PypiUtils.checkReadPermission(packageHandlerService.securityService(), repoKey, "/");
        // Read on each call, unlike the enforcement flags, so a property change takes effect on
        // the next search.
        boolean isPreferLatestVersionsInResults = packageHandlerService.systemPropsService()
                .getBooleanValue(
                        PypiSystemProperties.PYPI_IS_PREFER_LATEST_VERSION_SEARCH.name(),
                        PypiSystemProperties.PYPI_IS_PREFER_LATEST_VERSION_SEARCH.defaultValue()
                );
        return new PypiLocalSearchCommand(packageHandlerService).search(repoKey,
                xml,
                isPreferLatestVersionsInResults);
    }

    @Override
    @NonNull
    public String scopedSearch(@NonNull String repoKey, @NonNull String xml, @Nullable String scope) throws PackageException {
        log.debug("called pypi scopedSearch with repo key: {}, scope: {} and xml: {}", repoKey, scope, xml);
        // Always fails with a bad-request error; the debug log records the arguments first.
        throw new PackageBadRequestException("Scoped searches are not supported in PyPI local repositories");
    }

    public void afterCreate(PackageArtifact artifact) throws PackageException {
        // Only files with a supported PyPI extension are validated and indexed; other files pass
        // through untouched.
        if (PypiUtils.isSupportedExtension(artifact.getPath())) {
            log.debug("afterCreate: {} -> {}", artifact.getRepoKey(), artifact.getPath());
            // The policy checks run before the index update, so a rejected artifact throws before
            // addPypiPackage and is never added to the index.
            cancelRequestIfNeeded(artifact);
            indexHandler.addPypiPackage(artifact);
        }
    }

    public void afterDelete(PackageArtifact artifact) {
        if (PypiUtils.isSupportedExtension(artifact.getPath())) {
            log.debug("afterDelete: {} -> {}", artifact.getRepoKey(), artifact.getPath());
            // No policy checks apply on delete; the package is only removed from the index.
            indexHandler.deletePypiPackage(artifact);
        }
    }

    @Override
    public boolean isCopyOrMoveAllowed(PackageArtifact artifact, String targetRepoKey, String targetPath)
            throws PackageCancelException {
        if (PypiUtils.isSupportedExtension(artifact.getPath())) {
            log.debug("isCopyOrMoveAllowed: {} -> {}", artifact.getRepoKey(), artifact.getPath());
            // A violation surfaces as a PackageCancelException, not as a false result; this method
            // returns true whenever no check throws, including for unsupported extensions.
            cancelRequestIfNeeded(artifact);
        }
        return true;
    }

    public void afterMove(PackageArtifact source, PackageArtifact target) {
        log.debug("afterMove: {} -> {}", source.getRepoKey(), source.getPath());
        // Target and source are checked separately, so moving a supported file to an unsupported
        // name only removes it from the index, and the reverse only adds it; the target is added
        // before the source is removed.
        if (PypiUtils.isSupportedExtension(target.getPath())) {
            indexHandler.addPypiPackage(target);
        }
        if (PypiUtils.isSupportedExtension(source.getPath())) {
            indexHandler.deletePypiPackage(source);
        }
    }

    public void afterCopy(PackageArtifact source, PackageArtifact target) {
        // The source stays where it is and stays indexed, so only the target needs adding.
        if (PypiUtils.isSupportedExtension(target.getPath())) {
            indexHandler.addPypiPackage(target);
        }
    }

    public void afterRepoImport(String repoKey) {
        log.info("afterRepoImport: Execute reindex on Pypi local repo {}", repoKey);
        // Runs asynchronously and without the manage-permission check that the public reindex
        // applies.
        indexHandler.reindexRepo(repoKey, true);
    }

    private void cancelRequestIfNeeded(PackageArtifact artifact) throws PackageCancelException {
        // Naming is checked before layout, so a file failing both is reported for its name and
        // never reaches the metadata lookup.
        if (shouldEnforceNamingConventions) {
            rejectArtifactNotFollowingNamingConventions(artifact);
        }
        if (shouldEnforceLayout) {
            rejectArtifactNotConformingToLayout(artifact);
        }
    }

    private void rejectArtifactNotFollowingNamingConventions(PackageArtifact artifact) throws PackageCancelException {
        // The file name is only computed once the naming check has failed, for the log and the
        // message.
        if (!PypiUtils.doesArtifactFollowNamingConventions(artifact)) {
            String fileName = PypiUtils.getFileNameFromArtifact(artifact);
            log.info("rejected pypi artifact for failing to follow file name conventions. artifact name: {}", fileName);
            String exceptionMessage = String.format(REJECT_ARTIFACT_DUE_NOT_FOLLOWING_NAMING_CONVENTIONS, fileName);
            throw new PackageCancelException(403, exceptionMessage, exceptionMessage);
        }
    }

    private void rejectArtifactNotConformingToLayout(PackageArtifact artifact) throws PackageCancelException {
        // Name and version are taken first from the artifact's single-valued pypi.name and
        // pypi.version properties; extraction from the package file happens only when either is
        // missing.
        String packageNameFromMetadata =
                CollectionUtils.getSingleValueProperty(artifact.getProperties(), "pypi.name");
        String versionFromMetadata =
                CollectionUtils.getSingleValueProperty(artifact.getProperties(), "pypi.version");
        if (packageNameFromMetadata == null || versionFromMetadata == null) {
            // Properties are missing on the artifact, so extract the metadata from the package itself
            PypiMetadata metadata = new PypiMetadataExtractor(true, packageHandlerService).extract(artifact);
            // Without metadata there is nothing to compare against, so the artifact is rejected
            // with 403 and the missing-metadata message.
            if (metadata == null) {
                log.warn("rejected pypi artifact for failing to find its metadata. artifact name: {}", artifact.getPath());
                String exceptionMessage = REJECT_ARTIFACT_DUE_MISSING_METADATA;
                throw new PackageCancelException(403, exceptionMessage, exceptionMessage);
            }
            // Both values are replaced together from the extracted metadata, even if one of them
            // came from a property.
            packageNameFromMetadata = metadata.getName();
            versionFromMetadata = metadata.getVersion();
        }
        // The comparison itself belongs to PypiUtils; if it fails for file 'foo-2.0.tar.gz' with
        // metadata name 'foo' and version '1.0', the message reads "...file name/version
        // 'foo-2.0.tar.gz' does not match the package internal name/version 'foo-1.0'...".
        if (!PypiUtils.doesArtifactConformToLayout(artifact, packageNameFromMetadata, versionFromMetadata)) {
            String fileName = PypiUtils.getFileNameFromArtifact(artifact);
            log.info("rejected pypi artifact for not conforming to layout. artifact name: {}, package name from metadata: {}," +
                    " version from metadata: {}", fileName, packageNameFromMetadata, versionFromMetadata);
            String exceptionMessage = String.format(REJECT_ARTIFACT_DUE_MISMATCH_IN_METADATA, fileName,
                    packageNameFromMetadata + "-" + versionFromMetadata);
            throw new PackageCancelException(403, exceptionMessage, exceptionMessage);
        }
    }
}
