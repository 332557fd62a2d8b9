/*
 * Reads package metadata from a stored .apk and can write it back onto the artifact as properties.
 * getAlpineMetadata streams the artifact, takes the control.tar.gz segment out with ApkUtils,
 * scans its tar entries for .PKGINFO and parses its lines into AlpineMetadata. Unless a system
 * property disables it, it then sets the control checksum from a SHA-1 of the whole control
 * segment. extractAlpineFile wraps this with an existence check and a property write, which
 * another system property controls. Every failure is logged and turned into a null result instead
 * of an exception.
 */
package com.jalrenor.ph.alpine.indexer;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.alpine.model.AlpineMetadata;
import com.jalrenor.ph.alpine.util.AlpineIndexUtils;
import com.jalrenor.ph.alpine.util.ApkUtils;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.lang3.StringUtils;

import static com.jalrenor.ph.alpine.constant.AlpineConstants.PKG_INFO;
import static com.jalrenor.ph.alpine.constant.AlpineSystemProperties.ALPINE_SHOULD_CALCULATE_CHECKSUM_PROP;
import static com.jalrenor.ph.alpine.constant.AlpineSystemProperties.ALPINE_SHOULD_SET_PROPERTIES_PROP;

/**
 * Helper class to extract metadata from Alpine packages (.apk files).
 * The metadata is read from the .PKGINFO file inside the control.tar.gz part of the package and may be
 * set as properties on the artifact.
 *
 */
@Slf4j
public class AlpineMetadataExtractor {

    private final PackageHandlerService packageHandlerService;

    public AlpineMetadataExtractor(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    /**
     * Returns null when the control segment or a valid .PKGINFO is missing or any read fails.
     * Every exception, including the ones thrown on purpose below, is caught in this method and
     * logged.
     */
    @Nullable
    public AlpineMetadata getAlpineMetadata(PackageArtifact artifact) {
        log.debug("Preparing to read the alpine .PKGINFO file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());
        AlpineMetadata alpineMetadata = null;
        String packageArchiveEntryName;
        // The download stream is closed by try-with-resources, and the control segment is fully
        // buffered as bytes so it can be both untarred and hashed.
        try (InputStream stream = packageHandlerService.downloadService().getStream(artifact.getRepoKey(), artifact.getPath())) {
            byte[] controlTarGz = ApkUtils.getControlTarGzFromApk(stream);

            if (controlTarGz == null || controlTarGz.length == 0) {
                // Thrown only to reach the catch block below, which logs and leaves the result
                // null.
                throw new IllegalArgumentException("Unable to find control.tar.gz in the given apk file");
            }

            try (ByteArrayInputStream tarGzStream = new ByteArrayInputStream(controlTarGz)) {
                // only the first readable .PKGINFO entry is parsed
                try (TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(new GZIPInputStream(tarGzStream))) {
                    ArchiveEntry packageArchiveEntry;
                    // getNextTarEntry walks entries in archive order, skipping entries other than
                    // .PKGINFO and those whose data the stream cannot read.
                    while ((packageArchiveEntry = packageArchiveStream.getNextTarEntry()) != null) {
                        packageArchiveEntryName = packageArchiveEntry.getName();

                        if (PKG_INFO.equals(packageArchiveEntryName) && packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                            // Parsing consumes the current entry's bytes from the tar stream, and
                            // a null result (empty or invalid .PKGINFO) is rejected just below.
                            alpineMetadata = extractPackageMetadataFile(packageArchiveStream, artifact);
                            break;
                        }
                    }
                }
            }

            if (alpineMetadata == null) {
                throw new IllegalArgumentException("Unable to parse .PKGINFO file from the given apk");
            }

            // Runs only after parsing succeeded, so the metadata is non-null. It hashes the
            // compressed control bytes as taken from the apk, not the unpacked contents.
            calculateControlChecksumIfNeeded(controlTarGz, artifact.getRepoKey(), artifact.getPath(), alpineMetadata);

        } catch (Exception e) {
            log.error("Couldn't read alpine file content at {}/{} with an error: {}",
                    artifact.getRepoKey(), artifact.getPath(), e.getMessage());
            log.debug("", e);
        }

        return alpineMetadata;
    }

    public AlpineMetadata extractAlpineFile(PackageArtifact artifact) {
        AlpineMetadata alpineMetadata = null;
        String repoKey = artifact.getRepoKey();
        String fileRepoPath = artifact.getPath();

        log.debug("Handling Alpine file at {}/{}", repoKey, fileRepoPath);

        try {
            // A missing artifact returns null without reading or writing anything.
            if (packageHandlerService.repositoryService().exists(repoKey, fileRepoPath)) {

                log.debug("Found alpine file");

                // Read errors are already caught inside getAlpineMetadata, so the catch below
                // mostly covers the existence check and the property write.
                alpineMetadata = getAlpineMetadata(artifact);

                // If the property write fails, it is logged, but the metadata already read is
                // still returned.
                setArtifactPropertiesIfNeeded(artifact, alpineMetadata);
            }
        } catch (Exception e) {
            log.error("Unable parse package metadata for {}: {}", artifact.getPath(), e.getMessage());
            log.debug("", e);
        }

        return alpineMetadata;
    }

    private void calculateControlChecksumIfNeeded(byte[] controlTarGz, String repoKey, String path, AlpineMetadata alpineMetadata) {
        // The flag is looked up by the property's name with a fallback of true, so checksums are
        // computed unless the property is explicitly false.
        boolean shouldCalculateControlCheckSum = packageHandlerService.systemPropsService().getBooleanValue(ALPINE_SHOULD_CALCULATE_CHECKSUM_PROP.name(), true);
        if (!shouldCalculateControlCheckSum) {
            log.debug("Skipping checksum calculation for {}:{} as checksum flag is false.", repoKey, path);
            return;
        }
        // C:Q1M5ZasXQ6sQuswdfdkLkDCb+U+1s=
        String controlSha1DigestHex = DigestUtils.sha1Hex(controlTarGz);
        // The hex SHA-1 is converted by AlpineIndexUtils into the form stored as the index control
        // checksum.
        alpineMetadata.setControlChecksum(AlpineIndexUtils.encodeSha1ToAlpineChecksum(controlSha1DigestHex));
    }

    private void setArtifactPropertiesIfNeeded(PackageArtifact artifact, AlpineMetadata alpineMetadata) throws PackageException {
        // Null metadata means nothing was read, so no properties are written.
        if (null == alpineMetadata) {
            return;
        }
        boolean shouldSetProperties = packageHandlerService.systemPropsService()
                .getBooleanValue(ALPINE_SHOULD_SET_PROPERTIES_PROP.name(), true);

        if (!shouldSetProperties) {
            log.debug("Skipping properties write as metadata for {}:{} is either null or set properties flag is false.",
                    artifact.getRepoKey(), artifact.getPath());
            return;
        }

        // The property multimap is built from the artifact path and the metadata, then written in
        // a single setAttributes call.
        Multimap<String, String> alpineProperties = AlpineIndexUtils.getAlpinePropsToPutOnArtifact(artifact.getPath(), alpineMetadata);
        log.debug("Setting properties {} on {}/{}", alpineProperties, artifact.getRepoKey(), artifact.getPath());
        packageHandlerService.repositoryService().setAttributes(artifact.getRepoKey(), artifact.getPath(), alpineProperties);
    }

    private AlpineMetadata extractPackageMetadataFile(TarArchiveInputStream packageArchiveStream, PackageArtifact artifact) throws IOException {
        // Read the content of .PKGINFO into a UTF-8 string
        String pkgInfo = new String(packageArchiveStream.readAllBytes(), StandardCharsets.UTF_8);
        return parsePackageMetadataFile(pkgInfo, artifact);
    }

    /**
     * Parse package metadata file to get relevant metadata
     *
     * @param pkgInfo  The package info string to parse
     * @param artifact PackageArtifact object representing the target artifact which includes system and repository details
     * @return AlpineMetadata object populated with properties from the string representation of the package info,
     * or null if it is empty or invalid
     */
    private AlpineMetadata parsePackageMetadataFile(String pkgInfo, PackageArtifact artifact) {
        AlpineMetadata alpineMetadata = new AlpineMetadata();

        if (StringUtils.isEmpty(pkgInfo)) {
            log.error("Unable to parse empty .PKGINFO file from {}", artifact.getPath());
            return null;
        }

        // Each line is handled on its own: provides and depend lines accumulate through add
        // methods, and other keys go through setters.
        Scanner scanner = new Scanner(pkgInfo);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            parsePackageInfoMetadataEntry(artifact, alpineMetadata, line);
        }
        scanner.close();

        // AlpineIndexUtils.isValidMetadata decides which fields are mandatory, and metadata that
        // fails is discarded as a whole.
        if (AlpineIndexUtils.isValidMetadata(alpineMetadata)) {
            return alpineMetadata;
        }

        log.error("Package metadata at '{}' is invalid. Missing mandatory fields.", artifact.getPath());
        return null;
    }

    private static void parsePackageInfoMetadataEntry(PackageArtifact artifact, AlpineMetadata alpineMetadata, String entry) {
        String key = AlpineIndexUtils.getPkgInfoLineKey(entry);
        String value = AlpineIndexUtils.getPkgInfoLineValue(entry);

        // Keys are matched exactly, so 'pkgver' sets the version, and lines with unknown keys are
        // logged at trace level and ignored.
        switch (key) {
            case "pkgname" -> alpineMetadata.setPackageName(value);
            case "pkgver" -> alpineMetadata.setVersion(value);
            case "pkgdesc" -> alpineMetadata.setDescription(value);
            case "url" -> alpineMetadata.setUrl(value);
            case "builddate" -> alpineMetadata.setBuildDate(value);
            case "size" -> alpineMetadata.setSize(value);
            case "arch" -> alpineMetadata.setArchitecture(value);
            case "origin" -> alpineMetadata.setOriginPackage(value);
            case "commit" -> alpineMetadata.setCommitHash(value);
            case "maintainer" -> alpineMetadata.setMaintainer(value);
            case "license" -> alpineMetadata.setLicense(value);
            case "install_if" -> alpineMetadata.setInstallIf(value);
            // provides entries are stored as content, the same field that 'p' lines fill in
            // AlpineIndexReader.
            case "provides" -> alpineMetadata.addContent(value);
            case "depend" -> alpineMetadata.addDependency(value);
            case "provider_priority" -> alpineMetadata.setProviderPriority(value);
            default ->
                    log.trace("Ignoring {} entry from PKGINFO for {}", key, artifact.getPath());
        }
    }
}
