/*
 * Builds the URLs and storage paths used to proxy a CocoaPods CDN: remote CDN URLs from the
 * per-repository CDN base URL, and matching cache paths under `.pod/cdn`. Index and podspec
 * locations are keyed by three hash segments. It also holds shared JSON and YAML mappers that skip
 * unknown properties and write compact output. Download URLs for pods are derived from a base API
 * URL. An external HTTP source is rewritten into the repository's "external" path only when
 * `ExternalDependenciesValidator` accepts it; otherwise it is returned as given. Methods whose
 * parameters are marked `@NonNull` throw `NullPointerException` on null arguments.
 */
package com.jalrenor.ph.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.jalrenor.ph.handler.ExternalDependenciesValidator;
import com.jalrenor.ph.model.CocoaPodsClientVersion;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.model.PodMetadata;
import com.jalrenor.ph.model.PodSpecGitSource;
import com.jalrenor.ph.model.PodsSourceProperty;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;

import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: the Util class for Cocoapods
 */
@UtilityClass
@Slf4j
public class CocoaPodsUtils {

    private static final String COCOAPODS_CLIENT_VERSION_API_PATH = "CocoaPods-version.yml";
    /**
     * The three %s slots take the three hash segments that name the index file.
     */
    private static final String COCOAPODS_PODS_VERSIONS_API_PATH = "all_pods_versions_%s_%s_%s.txt";
    /**
     * The hashes appear twice, as directories and in the file name: "1","a","f" formats to
     * `.pod/cdn/1/a/f/all_pods_versions_1_a_f.txt`.
     */
    private static final String COCOAPODS_PODS_VERSIONS_CACHE_PATH = String.join("/",
            ".pod", "cdn", "%s/%s/%s/all_pods_versions_%s_%s_%s.txt");
    private static final String CLIENT_VERSION_FILE_NAME = "cocoapods_version.yml";
    /**
     * Lies under `.pod`, so `CocoaPodsSpecification` treats the cached client version as expirable
     * and locally generated.
     */
    public static final String COCOAPODS_CLIENT_VERSION_CACHE_PATH = String.join("/",
            ".pod", "cdn", CLIENT_VERSION_FILE_NAME);
    public static final ObjectMapper COCOAPODS_MAPPER_YAML;
    public static final ObjectMapper COCOAPODS_MAPPER_JSON;

    static {
        COCOAPODS_MAPPER_JSON = new ObjectMapper(new JsonFactory());
        // Unknown JSON fields are skipped rather than failing, so podspecs with extra keys still
        // map onto the model classes.
        COCOAPODS_MAPPER_JSON.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        COCOAPODS_MAPPER_JSON.setDefaultPrettyPrinter(new MinimalPrettyPrinter());

        COCOAPODS_MAPPER_YAML = new ObjectMapper(new YAMLFactory());
        // `MinimalPrettyPrinter` keeps output compact whenever pretty printing is used.
        COCOAPODS_MAPPER_YAML.setDefaultPrettyPrinter(new MinimalPrettyPrinter());
        COCOAPODS_MAPPER_YAML.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static boolean isPodFile(@NonNull String filePath) {
        // For example, `Foo/1.0/Foo.tgz` is a pod file, while any path containing
        // `.specs/master.tar.gz` or `.specs/unmodified-master.tar.gz` is not, despite the suffix.
        return (filePath.endsWith(".tar.gz") || filePath.endsWith(".tgz")) && !filePath.contains(".specs/master.tar.gz") && !filePath.contains(".specs/unmodified-master.tar.gz");
    }

    public static String getCdnClientVersionAlternativeUrl(@NonNull String repoKey, @NonNull PackageHandlerArtifactoryConfigService configService) {
        return String.join("/", getBaseCdnUrl(repoKey, configService), COCOAPODS_CLIENT_VERSION_API_PATH);
    }

    public static String getCdnPodsVersionsCachePath(@NonNull String firstDigit, @NonNull String secondDigit, @NonNull String thirdDigit) {
        // The format has six slots, so each hash is passed twice: once for the directory levels
        // and once for the file name.
        return String.format(COCOAPODS_PODS_VERSIONS_CACHE_PATH, firstDigit, secondDigit, thirdDigit, firstDigit, secondDigit, thirdDigit);
    }

    public static String getCdnPodsVersionsAlternativeUrl(@NonNull String repoKey, @NonNull String firstDigit, @NonNull String secondDigit, @NonNull String thirdDigit, @NonNull PackageHandlerArtifactoryConfigService configService) {
        // `toArray()` spreads the three hashes into the varargs of `String.format`; "1","a","f"
        // gives the base CDN URL plus `/all_pods_versions_1_a_f.txt`.
        return String.join("/", getBaseCdnUrl(repoKey, configService), String.format(COCOAPODS_PODS_VERSIONS_API_PATH, List.of(firstDigit, secondDigit, thirdDigit).toArray()));
    }

    public static String getCdnMetadataPackageAlternativeUrl(@NonNull String repoKey, @NonNull String firstDigit, @NonNull String secondDigit, @NonNull String thirdDigit, @NonNull String packageName, @NonNull String version, @NonNull PackageHandlerArtifactoryConfigService configService) {
        // Mirrors the CDN layout: for pod Foo 1.0 with hashes 1/a/f the result ends in
        // `/Specs/1/a/f/Foo/1.0/Foo.podspec.json`.
        return String.join("/", getBaseCdnUrl(repoKey, configService), "Specs", firstDigit, secondDigit, thirdDigit, packageName, version, packageName + ".podspec.json");
    }

    public static String getCdnMetadataPackageCachePath(@NonNull String firstDigit, @NonNull String secondDigit, @NonNull String thirdDigit, @NonNull String packageName, @NonNull String version) {
        // Unlike the remote file name, the cached file name joins name and version: Foo 1.0 under
        // hashes 1/a/f is stored at `.pod/cdn/1/a/f/Foo/1.0/Foo_1.0.podspec.json`.
        return String.join("/", ".pod", "cdn", firstDigit, secondDigit, thirdDigit, packageName, version, getPodspecCacheFileName(packageName, version));
    }

    public static String getBaseCdnUrl(@NonNull String repoKey, @NonNull PackageHandlerArtifactoryConfigService configService) {
        // Reads the CDN base URL configured for this repository key, or an empty string when none
        // is set.
        return configService.getStringValue(repoKey, PackageDescriptorKey.COCOAPODS_CDN_URL, "");
    }

    public static String clientVersionToString(@NonNull String repoKey, @NonNull CocoaPodsClientVersion cocoaPodsClientVersion) {
        try {
            // Serializes with the YAML mapper, so its compact printer and the model's field names
            // decide the exact text returned.
            return COCOAPODS_MAPPER_YAML.writeValueAsString(cocoaPodsClientVersion);
        } catch (JsonProcessingException e) {
            // Only the repository key is logged; the caught exception is not included in the
            // message.
            log.error("Failed to write client version as as string for repoKey:{}", repoKey);
        }

        // Reached only after a serialization failure, so callers receive an empty string instead
        // of an exception.
        return StringUtils.EMPTY;
    }

    public static String getBaseApiUrl(@NonNull String baseUrl, @NonNull String repoKey) {
        // With base URL B and key `pods-local`, the result is `B/api/pods/pods-local/pod`.
        return String.join("/", baseUrl, "api/pods", repoKey, "pod");
    }

    public static String getPodGitDownloadUrl(@NonNull String baseUrl, @NonNull PodSpecGitSource gitInfo) {
        // Appends `git` and the Git URL part taken from the podspec's Git source to the base URL.
        return String.join("/", baseUrl, "git", gitInfo.getGitUrlPart());
    }

    public static String getPodPkgDownloadUrl(@NonNull String baseUrl, @NonNull PodMetadata spec) {
        // For pod Foo version 1.0 the result is the base URL followed by `/pkg/Foo/1.0`.
        return String.join("/", baseUrl, "pkg", spec.getName(), spec.getVersion());
    }

    public static String getPodExternalDownloadUrl(@NonNull String repoKey, @NonNull String baseUrl, @NonNull PodMetadata spec, PackageHandlerArtifactoryConfigService configService) {
        // Reads the HTTP entry of the podspec's source map and casts it to `String`; it may be
        // null if that entry is absent.
        String downloadUrl = (String) spec.getSource().get(PodsSourceProperty.HTTP.getValue());

        // Allowed external sources are routed through the repository's "external" path
        if (StringUtils.isNotEmpty(downloadUrl) && ExternalDependenciesValidator.validate(repoKey, downloadUrl, configService)) {
            downloadUrl = downloadUrl.replaceFirst("://", "/");
            return String.join("/", baseUrl, "external", downloadUrl);
        }

        // Empty or rejected sources come back unchanged, which may be null or the original
        // external URL.
        return downloadUrl;
    }

    private static String getPodspecCacheFileName(@NonNull String packageName, @NonNull String version) {
        // Joins name and version with an underscore, so Foo 1.0 becomes `Foo_1.0.podspec.json`.
        return String.join("_", packageName, version) + ".podspec.json";
    }
}
