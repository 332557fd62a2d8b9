/*
 * Attaches Go package properties to uploaded go.mod and zip artifacts by reading the go.mod text
 * and passing it to GoUtils. A zip and its go.mod are paired by swapping the file-type string in
 * the path. Indexing a zip needs its go.mod to exist already. Indexing a go.mod also updates a
 * sibling zip when one exists, then starts async package indexing and reports the upload to
 * analytics. The version comes from an existing go.version property or from the file name. Any
 * failure is logged and not rethrown, so a caller never sees an exception from either index
 * method.
 */
package com.jalrenor.ph.go.indexer;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.model.GoModuleMetadata;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.service.PackageHandlerAnalyticsService;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerMetadataServiceIndexer;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.util.PathUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;

@Slf4j
public class GoMetadataIndexer {
    /**
     * Log template whose three placeholders take the property set, the repository key and the
     * path.
     */
    public static final String SETTING_PROPERTIES_MSG = "Setting properties {} on {}/{}";
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerArtifactService artifactService;
    private final PackageHandlerMetadataServiceIndexer metadataServiceIndexer;
    private final PackageHandlerAnalyticsService analyticsService;

    public GoMetadataIndexer(PackageHandlerRepositoryService repositoryService,
                             PackageHandlerArtifactService artifactService,
                             PackageHandlerMetadataServiceIndexer metadataServiceIndexer,
                             PackageHandlerAnalyticsService packageHandlerAnalyticsService) {
        this.repositoryService = repositoryService;
        this.artifactService = artifactService;
        this.metadataServiceIndexer = metadataServiceIndexer;
        this.analyticsService = packageHandlerAnalyticsService;
    }

    public void indexZipFile(PackageArtifact artifact) {
        String repoKey = artifact.getRepoKey();
        log.debug("Handling Go zip file at {}/{}", repoKey, artifact.getPath());
        // StringUtils.replace swaps every occurrence of the zip type string in the path, not only
        // the one at the end.
        String modFileRepoPath = StringUtils.replace(artifact.getPath(), GoFileType.ZIP.toString(), GoFileType.MOD.toString());
        log.debug("Searching for go file at: {}/{}", repoKey, modFileRepoPath);

        try {
            if (repositoryService.exists(repoKey, modFileRepoPath)) {
                log.debug("Found go.mod file");
                try (InputStream modStream = artifactService.getStream(repoKey, modFileRepoPath)) {
                    String modContent = IOUtils.toString(modStream, StandardCharsets.UTF_8);

                    // Copies the artifact's current properties so that they are kept and the Go
                    // properties are added beside them; LinkedHashMultimap keeps insertion order
                    // and stores each key-value pair once.
                    SetMultimap<String, String> zipFileProps = LinkedHashMultimap.create(artifact.getProperties());
                    String version = getGoFileVersions(artifact, zipFileProps);
                    GoModuleMetadata goModuleMetadata = GoUtils.extractInfoFromModFile(modContent, version);

                    SetMultimap<String, String> goIndexProps = getGoIndexProps(goModuleMetadata);
                    // putAll on a SetMultimap adds values and keeps the old ones, so a key that
                    // already had a value can end up with several.
                    zipFileProps.putAll(goIndexProps);

                    log.debug(SETTING_PROPERTIES_MSG, zipFileProps, repoKey, artifact.getPath());
                    repositoryService.setAttributes(repoKey, artifact.getPath(), zipFileProps);
                }
            } else {
                log.debug("deployment of go zip file, but no mod file detected - skipping index operation");
            }
        } catch (Exception e) {
            log.error("Couldn't read mod file content at {}/{} with an error: {}", repoKey, modFileRepoPath, e.getMessage());
            log.debug("", e);
        }
    }

    public void indexModFile(PackageArtifact artifact) {
        String repoKey = artifact.getRepoKey();
        String modFilePath = artifact.getPath();
        log.debug("Handling Go mod file at {}/{}", artifact.getRepoKey(), artifact.getPath());
        SetMultimap<String, String> modFileProps = LinkedHashMultimap.create(artifact.getProperties());
        // The version is taken from the go.mod file's own properties or its name, even though the
        // result is also written to the zip.
        String version = getGoFileVersions(artifact, modFileProps);

        try (InputStream fileStream = artifactService.getStream(artifact.getRepoKey(), artifact.getPath())) {
            String modFile = IOUtils.toString(fileStream, StandardCharsets.UTF_8);
            GoModuleMetadata goModuleMetadata = GoUtils.extractInfoFromModFile(modFile, version);
            SetMultimap<String, String> goIndexProps = getGoIndexProps(goModuleMetadata);

            // go zip file index
            String zipFilePath = StringUtils.replace(modFilePath, GoFileType.MOD.toString(), GoFileType.ZIP.toString());
            // The zip is optional; when it is present, its own stored properties are read and
            // merged with the Go properties, and it is written before the go.mod.
            if (repositoryService.exists(repoKey, zipFilePath)) {
                log.debug("Found go zip archive file");
                // read artifactory zip file properties
                PackageArtifact zipArtifact = artifactService.getArtifact(repoKey, zipFilePath);
                SetMultimap<String, String> zipFileProps = LinkedHashMultimap.create(zipArtifact.getProperties());
                zipFileProps.putAll(goIndexProps);
                log.debug(SETTING_PROPERTIES_MSG, zipFileProps, repoKey, zipFilePath);
                repositoryService.setAttributes(repoKey, zipFilePath, zipFileProps);
            }

            // set the go properties of the go.mod file
            modFileProps.putAll(goIndexProps);
            log.debug(SETTING_PROPERTIES_MSG, modFileProps, repoKey, modFilePath);
            repositoryService.setAttributes(repoKey, modFilePath, modFileProps);

            // Async indexing and the analytics event run only after both attribute writes succeed;
            // an exception earlier skips both.
            metadataServiceIndexer.indexPackageAsync(artifact, modFileProps);
            analyticsService.onSuccessfulPackageUpload(PackageType.GO, repoKey, goModuleMetadata.getProjectName(), goModuleMetadata.getVersion());
        } catch (Exception e) {
            log.error("Couldn't read file content at {}/{} with an error: {}", repoKey, modFilePath, e.getMessage());
            log.debug("", e);
        }
    }

    /**
     * Guava's SetMultimap.get returns an empty set, not null, for a missing key, so a missing
     * go.version falls through to the file name passed through PathUtils.stripExtension. With a
     * LinkedHashMultimap, findFirst returns the first go.version value that was stored.
     */
    private String getGoFileVersions(PackageArtifact artifact, SetMultimap<String, String> properties) {
        Set<String> versions = properties.get("go.version");
        if (versions == null || versions.isEmpty()) {
            versions = Sets.newHashSet(PathUtils.stripExtension(artifact.getName()));
        }
        String version = versions.stream().findFirst().orElse("");
        log.debug("file version, {}", version);
        return version;
    }

    private SetMultimap<String, String> getGoIndexProps(GoModuleMetadata goModuleMetadata) {
        // The properties are built from the project name and version that were parsed from the
        // go.mod.
        SetMultimap<String, String> fileMetadataProps = GoUtils.generatePropertiesMap(goModuleMetadata.getProjectName(), goModuleMetadata.getVersion());
        log.debug("Go file properties, {}", fileMetadataProps);
        return fileMetadataProps;
    }
}
