/*
 * Tells the generic package handler how PyPI repositories behave: which paths are generated
 * indexes, which properties are generated, which files count as packages, and how to build the
 * view for one package. Only the view lookup uses the injected service: it fetches the artifact,
 * then extracts its metadata.
 */
package com.jalrenor.ph.pypi.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.pypi.constant.PypiConstants;
import com.jalrenor.ph.pypi.indexer.PypiMetadataExtractor;
import com.jalrenor.ph.pypi.model.PypiMetadata;
import com.jalrenor.ph.pypi.model.view.PypiViewInfo;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;

import org.talleto.common.repo.PackageType;
import org.jetbrains.annotations.NotNull;

public class PypiSpecification implements PackageSpecification {
    private final PackageHandlerService packageHandlerService;

    public PypiSpecification(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Override
    public PackageType getPackageType() {
        return PackageType.PYPI;
    }

    @Override
    public boolean isExpirable(String repoKey, @NotNull String path) {
        // True only for a path that starts with .pypi and ends with .html, the same test
        // isLocalGenerated applies. For example, .pypi/foo.html matches, but .pypi/foo.json and
        // simple/foo.html do not. repoKey is not consulted.
        return path.startsWith(".pypi") && path.endsWith(".html");
    }

    @Override
    public boolean isLocalGenerated(@NotNull String path) {
        // Keep this test in step with isExpirable: both use the same prefix and suffix.
        return path.startsWith(".pypi") && path.endsWith(".html");
    }

    @Override
    public boolean isLocallyGeneratedProperty(@NotNull String propertyKey) {
        return PypiConstants.LOCALLY_GENERATED_PROPERTIES.contains(propertyKey);
    }

    @Override
    public boolean isPackageArtifact(String path) {
        // Whether a path is a package depends only on its extension, as judged by
        // PypiUtils.isSupportedExtension.
        return PypiUtils.isSupportedExtension(path);
    }

    @Override
    public PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException {
        PackageArtifact artifact = packageHandlerService.downloadService().getArtifact(repoKey, path);
        PypiMetadata metadata = new PypiMetadataExtractor(packageHandlerService).extract(artifact);
        // When no metadata is extracted, this returns null rather than an empty view, so callers
        // must handle null.
        return metadata == null ? null : new PypiViewInfo(metadata);
    }

    @Override
    public Map<String, String> getPackageComponentId(String repoKey, String path) {
        // Always returns an empty immutable map, so no component id is produced for any PyPI path.
        return Map.of();
    }
}
