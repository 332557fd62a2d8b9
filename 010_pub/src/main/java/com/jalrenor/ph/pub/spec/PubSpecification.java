/*
 * Tells the package framework how pub content behaves. Metadata paths are expirable and locally
 * generated, and a fixed set of pub property keys plus baseUrl count as locally generated
 * properties. A package artifact is a non-metadata .tar.gz path, and its view comes from reading
 * the pubspec inside it.
 */
package com.jalrenor.ph.pub.spec;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.pub.model.PubMetadata;
import com.jalrenor.ph.pub.model.view.PubViewInfo;
import com.jalrenor.ph.pub.utils.PubUtils;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.common.repo.PackageType;

public class PubSpecification implements PackageSpecification {

    /**
     * This is the handler's download service; it both looks up artifacts and reads their pubspec.
     */
    private final PackageHandlerArtifactService artifactService;

    /**
     * Keys match exactly through Set.contains, so pub.name counts as locally generated and
     * pub.author does not.
     */
    private final Set<String> locallyGenerateProperties = Set.of("pub.name", "pub.version", "pub.description", "pub.homepage",
            "pub.repository", "pub.dependencies", "pub.devDependencies", "pub.environment",
            "baseUrl");

    public PubSpecification(PackageHandlerService packageHandlerService) {
        this.artifactService = packageHandlerService.downloadService();
    }

    @Override
    public PackageType getPackageType() {
        return PackageType.PUB;
    }

    @Override
    public boolean isExpirable(String repoKey, @Nonnull String path) {
        return PubUtils.isMetaData(path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull String path) {
        return PubUtils.isMetaData(path);
    }

    @Override
    public boolean isLocallyGeneratedProperty(@Nonnull String propertyKey) {
        return locallyGenerateProperties.contains(propertyKey);
    }

    @Override
    public boolean isPackageArtifact(String path) {
        // A blank path is rejected before endsWith runs, so null never reaches it. For example,
        // http/http-1.2.0.tar.gz qualifies and a path ending in .json does not.
        return StringUtils.isNotBlank(path) && !PubUtils.isMetaData(path) && path.endsWith(".tar.gz");
    }

    @Override
    public PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException {
        // A PackageException from the artifact lookup propagates to the caller.
        PackageArtifact artifact = artifactService.getArtifact(repoKey, path);
        PubMetadata pubMetadata = PubUtils.extractMetadata(artifactService, artifact);
        return new PubViewInfo(pubMetadata);
    }

    @Override
    public Map<String, String> getPackageComponentId(String repoKey, String path) throws PackageException {
        // Pub reports no component identifiers; the returned empty map is immutable.
        return Map.of();
    }
}
