/*
 * Turns a published Swift source archive into the metadata the registry reads back, and undoes it
 * when the archive is removed. indexRelease takes the coordinates from the archive path and the
 * release metadata from a property. It then tags the archive with package id, version and one
 * identifier property per repository URL, and copies the top-level manifests out of the zip.
 * Finally it writes release_info.json and adds the version to the package's releases.json.
 * removeRelease drops the version from releases.json and deletes the version's metadata directory,
 * both through the services inherited from SwiftBaseCommand.
 */
package com.jalrenor.ph.swift.indexer;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftPackageReleaseInfo;
import com.jalrenor.ph.swift.model.SwiftPackagesList;
import com.jalrenor.ph.swift.model.SwiftRelease;
import com.jalrenor.ph.swift.utils.SwiftManifestHelper;
import com.jalrenor.ph.swift.utils.SwiftUtils;
import com.jalrenor.ph.util.CollectionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.JsonUtils;

import static com.jalrenor.ph.swift.constant.SwiftConstants.REPOSITORY_URLS;
import static com.jalrenor.ph.swift.constant.SwiftConstants.RESOURCE_NAME;
import static com.jalrenor.ph.swift.constant.SwiftConstants.SWIFT_IDENTIFIER_PREFIX;
import static com.jalrenor.ph.swift.constant.SwiftConstants.SWIFT_PACKAGE_ID;
import static com.jalrenor.ph.swift.constant.SwiftConstants.SWIFT_RELEASE_METADATA_PROPERTY;
import static com.jalrenor.ph.swift.constant.SwiftConstants.SWIFT_SOURCE_ARCHIVE_CONTENT_TYPE;
import static com.jalrenor.ph.swift.constant.SwiftConstants.SWIFT_VERSION;

/**
 * Writes the metadata the local read routes serve, from a source archive {@code <scope>/<name>/<name>-<version>.zip}:
 * releases.json, release_info.json, the package manifests and the swift.* properties of the archive.
 */
@Slf4j
public class SwiftReleaseIndexer extends SwiftBaseCommand {

    public SwiftReleaseIndexer(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public void indexRelease(PackageArtifact archive) throws PackageException {
        String repoKey = archive.getRepoKey();
        SwiftPackageCoordinates coordinates = SwiftPackageCoordinates.from(archive.getPath());
        String scope = coordinates.scope();
        String packageName = coordinates.packageName();
        String version = coordinates.version();
        // The identifier is scope, a dot, then name, e.g. apple/swift-log/swift-log-1.0.0.zip
        // gives apple.swift-log.
        String packageId = scope + "." + packageName;
        // readMetadata turns a missing, blank or unparsable property value into null, so indexing
        // carries on without metadata.
        JsonNode metadata = readMetadata(CollectionUtils.getSingleValueProperty(archive.getProperties(), SWIFT_RELEASE_METADATA_PROPERTY));

        Multimap<String, String> properties = HashMultimap.create();
        properties.put(SWIFT_PACKAGE_ID, packageId);
        properties.put(SWIFT_VERSION, version);
        if (metadata != null) {
            // path() yields a missing node when repositoryURLs is absent, which iterates as empty,
            // so no identifier property is added.
            for (JsonNode url : metadata.path(REPOSITORY_URLS)) {
                // The key suffix is the URL in URL-safe Base64 without padding, which keeps
                // slashes and colons out of the property name. Each URL maps to the same package
                // id, and HashMultimap keeps a repeated URL only once.
                properties.put(SWIFT_IDENTIFIER_PREFIX + Base64.encodeBase64URLSafeString(url.asText().getBytes(StandardCharsets.UTF_8)), packageId);
            }
        }
        repositoryService.setAttributes(repoKey, archive.getPath(), properties);

        // Manifests are extracted before the JSON documents are written. A zip read failure is
        // only logged, so release_info.json and releases.json are still written.
        extractManifests(repoKey, archive.getPath(), coordinates);

        SwiftPackageReleaseInfo releaseInfo = new SwiftPackageReleaseInfo();
        releaseInfo.setId(packageId);
        releaseInfo.setVersion(version);
        // A single resource: the source archive, with the archive's SHA-256 as its checksum.
        releaseInfo.setResources(List.of(new SwiftPackageReleaseInfo.Resource(RESOURCE_NAME, SWIFT_SOURCE_ARCHIVE_CONTENT_TYPE, archive.getSha2())));
        releaseInfo.setMetadata(metadata);
        // Creation time in epoch milliseconds becomes an ISO-8601 UTC instant, e.g. 0 gives
        // 1970-01-01T00:00:00Z.
        releaseInfo.setPublishedAt(Instant.ofEpochMilli(archive.getCreated()).toString());
        upload(repoKey, SwiftUtils.getReleaseInfoLocation(scope, packageName, version), releaseInfo);

        String releasesPath = SwiftUtils.getReleasesLocation(scope, packageName);
        SwiftPackagesList releases = getSortedReleases(repoKey, scope, packageName, releasesPath);
        String releasesUrl = SwiftUtils.getReleasesLocalUrl(configService.getArtifactoryBaseUrl(null), repoKey, scope, packageName);
        // Each entry points at the version under the package's local releases URL. Indexing the
        // same version again replaces its entry rather than adding a second.
        releases.getReleases().put(version, new SwiftRelease(releasesUrl + "/" + version));
        upload(repoKey, releasesPath, releases);
    }

    public void removeRelease(PackageArtifact archive) throws PackageException {
        String repoKey = archive.getRepoKey();
        SwiftPackageCoordinates coordinates = SwiftPackageCoordinates.from(archive.getPath());
        String releasesPath = SwiftUtils.getReleasesLocation(coordinates.scope(), coordinates.packageName());
        SwiftPackagesList releases = getSortedReleases(repoKey, coordinates.scope(), coordinates.packageName(), releasesPath);
        // releases.json is touched only when the version was listed. Removing the last version
        // deletes the file instead of leaving an empty list.
        if (releases.getReleases().remove(coordinates.version()) != null) {
            if (releases.getReleases().isEmpty()) {
                repositoryService.undeployArtifact(repoKey, releasesPath);
            } else {
                upload(repoKey, releasesPath, releases);
            }
        }
        // The version's metadata directory is removed whether or not releases.json listed the
        // version; the exists check skips undeploying a path that is not there.
        String metadataDirectory = SwiftUtils.getMetadataDirectoryLocation(coordinates.scope(), coordinates.packageName(), coordinates.version());
        if (repositoryService.exists(repoKey, metadataDirectory)) {
            repositoryService.undeployArtifact(repoKey, metadataDirectory);
        }
    }

    private SwiftPackagesList getSortedReleases(String repoKey, String scope, String packageName, String releasesPath) throws PackageException {
        // Stored entries are copied into a new list, so the result is never null. Nothing stored,
        // or a stored list without releases, gives an empty list.
        SwiftPackagesList releases = new SwiftPackagesList();
        SwiftPackagesList stored = getPackageReleases(repoKey, scope, packageName, releasesPath);
        if (stored != null && stored.getReleases() != null) {
            releases.getReleases().putAll(stored.getReleases());
        }
        return releases;
    }

    // The manifests at the top of the archive: at its root or in its single top folder
    private void extractManifests(String repoKey, String archivePath, SwiftPackageCoordinates coordinates) throws PackageException {
        try (ZipInputStream zip = new ZipInputStream(downloadService.getStream(repoKey, archivePath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Only files at the top qualify. A manifest at the root or in one top folder has
                // at most one slash, while Sources/Logging/Package.swift has two and is skipped.
                if (!entry.isDirectory() && StringUtils.countMatches(name, '/') <= 1 && SwiftManifestHelper.isManifestFile(name)) {
                    String path = SwiftUtils.getManifestLocation(coordinates.scope(), coordinates.packageName(), coordinates.version(),
                            SwiftManifestHelper.getManifestSwiftVersion(name));
                    // toByteArray on the zip stream reads only the current entry. Buffering it
                    // gives the upload its own stream, so the upload cannot close or over-read the
                    // zip.
                    uploadService.upload(repoKey, path, new ByteArrayInputStream(IOUtils.toByteArray(zip)));
                }
            }
        } catch (IOException e) {
            // Only the message is logged, and the method returns normally with whatever manifests
            // were already uploaded.
            log.warn("Failed to read the manifests of '{}' in '{}': {}", archivePath, repoKey, e.getMessage());
        }
    }

    private JsonNode readMetadata(String metadata) {
        if (StringUtils.isBlank(metadata)) {
            return null;
        }
        try {
            // Any RuntimeException from parsing is logged and swallowed, so a caller sees null
            // exactly as for a blank value.
            return JsonUtils.getInstance().readValue(metadata, JsonNode.class);
        } catch (RuntimeException e) {
            log.warn("Ignoring unreadable release metadata: {}", e.getMessage());
            return null;
        }
    }

    private void upload(String repoKey, String path, Object value) throws PackageException {
        // The value is serialised with the shared JsonUtils mapper and stored as UTF-8, so
        // non-ASCII metadata such as an umlaut in a description round-trips.
        InputStream content = IOUtils.toInputStream(JsonUtils.getInstance().writeValueAsString(value), StandardCharsets.UTF_8);
        uploadService.upload(repoKey, path, content);
    }
}
