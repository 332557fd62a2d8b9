package com.jalrenor.ph.go.spec;

import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.model.ui.GoViewInfo;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;

/**
 * The actions and properties of Go packages in Artifactory are defined in an object named {@link PackageSpecification}.
 */

@Slf4j
public class GoSpecification implements PackageSpecification {

    private Set<String> locallyGenerateProperties;

    private final PackageHandlerArtifactService artifactService;

    public GoSpecification(PackageHandlerService packageHandlerService) {
        this.artifactService = packageHandlerService.downloadService();
    }

    @Override
    public PackageType getPackageType() {
        return PackageType.GO;
    }

    /**
     * @param path The path to the artifact that may expire.
     * @return True if the path points to Go metadata that may expire: info files, version lists, latest files and
     * checksum database entries.
     */
    @Override
    public boolean isExpirable(String repoKey, @Nonnull String path) {
        return path.endsWith(GoFileType.INFO.toString()) || path.endsWith(GoUtils.GO_VERSION_LIST) ||
                path.startsWith(GoUtils.GOSUMDB_PREFIX) || path.endsWith(GoUtils.GO_LATEST);
    }

    /**
     * @param propertyKey The name of a property key.
     * @return True if the property key is locally generated, i.e. the Go name or the lowercase package name.
     */
    @Override
    public boolean isLocallyGeneratedProperty(@Nonnull String propertyKey) {
        return getLocallyGeneratedPropertySet().contains(propertyKey);
    }

    /**
     * @param path Path to the resource
     * @return True if the path specified points to an actual package artifact, i.e. a Go zip archive.
     */
    @Override
    public boolean isPackageArtifact(String path) {
        return GoUtils.isGoFile(path);
    }

    /**
     * @param path Path to the artifact
     * @return {@link PackageViewInfo} containing the whole set of information visible to the user in the ui
     */
    @Override
    public PackageViewInfo getPackageViewInfo(String repoKey, String path) throws PackageException {
        PackageArtifact artifact = artifactService.getArtifact(repoKey, path);
        if (artifact == null) {
            log.warn("Artifact at {}/{} was not found, can't retrieve metadata for it.", repoKey, path);
            return new GoViewInfo();
        }

        SetMultimap<String, String> properties = artifact.getProperties();

        Set<String> name = properties.get(GoUtils.PROP_NAME);
        Set<String> version = properties.get(GoUtils.PROP_VERSION);

        if (name.isEmpty() || version.isEmpty()) {
            log.warn("Artifact properties at {}/{} were not found, can't retrieve metadata for it.", repoKey, path);
            return new GoViewInfo();
        }

        return new GoViewInfo(name.stream().findAny().orElse(""),
                version.stream().findAny().orElse(""));
    }

    /**
     * @param path Path to the artifact
     * @return an empty map, Go does not provide component ids
     */
    @Override
    public Map<String, String> getPackageComponentId(String repoKey, String path) {
        return Map.of(); // Not implemented
    }

    private Set<String> getLocallyGeneratedPropertySet() {
        if (locallyGenerateProperties == null) {
            locallyGenerateProperties = Set.of(GoUtils.PROP_NAME, GoUtils.PROP_LOWERCASE_NAME);
        }
        return locallyGenerateProperties;
    }

}
