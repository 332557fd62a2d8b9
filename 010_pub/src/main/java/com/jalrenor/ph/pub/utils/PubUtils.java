/*
 * Static helpers for a pub package handler. They build deploy, finalize, archive and metadata URLs
 * and paths from a base URL, repository key, package name and version. They check package names
 * against a pattern and versions as semantic versions, and turn parsed pubspec metadata into a
 * flat string attribute map. Two shared Jackson mappers, one for JSON and one for YAML, are built
 * once in the static block and handed out by getters. The JSON mapper writes the map-valued
 * attributes, and the YAML mapper is given to the metadata extractor.
 */
package com.jalrenor.ph.pub.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.github.zafarkhaja.semver.Version;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pub.indexer.PubMetadataExtractor;
import com.jalrenor.ph.pub.model.PubMetadata;
import com.jalrenor.ph.pub.model.PubPackageMetadata;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.util.PathUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.vault.support.JsonMapFlattener;

@Slf4j
public class PubUtils {
    public static final String CONTENT_TYPE_HEADER_TITLE = "Content-Type";
    public static final String CONTENT_TYPE_JSON_AND_PUB_V2 = "application/vnd.pub.v2+json";
    private static final String API_PUB = "api/pub";
    private static final String PACKAGES = "packages";
    private static final String TAR_GZ_EXTENSION = ".tar.gz";
    private static final String VERSIONS = "versions";
    private static final ObjectMapper PUB_MAPPER_YAML;
    private static final ObjectMapper PUB_MAPPER_JSON;
    private static final String CACHE_DIRECTORY_NAME = ".pub";
    private static final String NAME_OF_PATTERN = "^[a-z][a-z\\d-]*$";
    private static final String JSON_EXTENSION = ".json";
    private static final String FINALIZE_DEPLOY = "finalizeDeployment";
    private static final String DEPLOY = "deploy";
    private static final Pattern PATTERN_NAME_COMPILED = Pattern.compile(NAME_OF_PATTERN);

    static {
        // The JSON mapper leaves out null fields on write and ignores unknown properties on read,
        // so extra keys in incoming pub JSON do not fail parsing.
        PUB_MAPPER_JSON = new ObjectMapper();
        PUB_MAPPER_JSON.setDefaultPrettyPrinter(new MinimalPrettyPrinter());
        PUB_MAPPER_JSON.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        PUB_MAPPER_JSON.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The YAML mapper also ignores unknown properties but, unlike the JSON one, keeps null
        // fields on write.
        PUB_MAPPER_YAML = new ObjectMapper(new YAMLFactory());
        PUB_MAPPER_YAML.setDefaultPrettyPrinter(new MinimalPrettyPrinter());
        PUB_MAPPER_YAML.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private PubUtils() {
    }

    @NonNull
    public static Map<String, String> metadataToAttributesMap(PubMetadata metadata) {
        // The insertion-ordered map keeps attributes in the order written here. Simple fields may
        // be stored with null values.
        Map<String, String> metadataMap = new LinkedHashMap<>();
        // Any exception is logged and the entries written so far are returned, so a failure
        // partway gives a partial map rather than a thrown error. A null metadata fails at getName
        // and gives an empty map.
        try {
            metadataMap.put("pub.name", metadata.getName());
            metadataMap.put("pub.version", metadata.getVersion());
            metadataMap.put("pub.description", metadata.getDescription());
            metadataMap.put("pub.homepage", metadata.getHomepage());
            metadataMap.put("pub.repository", metadata.getRepository());

            // For complex props, write JSON string.
            if (metadata.getDependencies() != null) {
                // Nested maps are flattened to dotted keys first, then the whole flat map is
                // stored as one JSON string under the attribute key.
                writeMapAsPubProperty(metadataMap, "pub.dependencies", JsonMapFlattener.flattenToStringMap(metadata.getDependencies()));
            }
            if (metadata.getDevDependencies() != null) {
                writeMapAsPubProperty(metadataMap, "pub.devDependencies", JsonMapFlattener.flattenToStringMap(metadata.getDevDependencies()));
            }
            if (metadata.getEnvironment() != null) {
                writeMapAsPubProperty(metadataMap, "pub.environment", JsonMapFlattener.flattenToStringMap(metadata.getEnvironment()));
            }
        } catch (Exception e) {
            log.error("error during metadata write", e);
        }

        return metadataMap;
    }

    private static void writeMapAsPubProperty(Map<String, String> metadataMap, String pubPropertyKey,
                                              Map<String, String> pubSpecProps) throws JsonProcessingException {
        // A null or empty map adds no key at all, so a missing attribute means there were no
        // entries.
        if (pubSpecProps != null && pubSpecProps.size() > 0) {
            metadataMap.put(pubPropertyKey, getPubJsonObjectMapper().writeValueAsString(pubSpecProps));
        }
    }

    public static String getDeploymentUrl(String baseUrl, String repoKey) {
        // Trailing slashes are trimmed from the base so the join makes no double slash, e.g.
        // "base/" and repo "r" give "base/api/pub/r/deploy".
        return String.join("/", PathUtils.trimTrailingSlashes(baseUrl), API_PUB, repoKey, DEPLOY);
    }

    public static String getFinalizeDeploymentUrl(String baseUrl, String repoKey) {
        return String.join("/", PathUtils.trimTrailingSlashes(baseUrl), API_PUB, repoKey, FINALIZE_DEPLOY);
    }

    public static String getFinalizeDeploymentEntity() {
        // A fixed, tab-indented JSON body reporting a successful upload.
        return "{\n" +
                "\t\"success\": {\n" +
                "\t\t\"message\": \"Package was uploaded\"\n" +
                "\t}\n" +
                "}";
    }

    public static PubPackageMetadata emptyPackageIndex() {
        return new PubPackageMetadata();
    }

    public static PubPackageMetadata emptyPackageIndex(String packageName) {
        PubPackageMetadata packageIndex = emptyPackageIndex();
        packageIndex.setName(packageName);
        return packageIndex;
    }

    public static String getPackageMetadataPath(String packageName) {
        return String.join("/", CACHE_DIRECTORY_NAME, packageName);
    }

    public static String getPackageMetadataFilePath(String packageName) {
        // For package "http" this gives ".pub/http.json", the form isMetaData recognises.
        return String.join(".", getPackageMetadataPath(packageName), "json");
    }


    public static String getArchiveUrl(String baseUrl, String repoKey, String packageName, String version) {
        // For base "base", repo "r", package "p" and version "1.0.0" this gives
        // "base/api/pub/r/packages/p/versions/1.0.0.tar.gz".
        return String.join("/", PathUtils.trimTrailingSlashes(baseUrl), API_PUB, repoKey, PACKAGES, packageName, VERSIONS, version) + TAR_GZ_EXTENSION;
    }

    public static String getArchivePath(String repoKey, String packageName, String version) {
        // Same layout as getArchiveUrl but relative, with no base URL and no leading slash.
        return String.join("/", API_PUB, repoKey, PACKAGES, packageName, VERSIONS, version) + TAR_GZ_EXTENSION;
    }

    public static String getFilePath(String path, String fileName) {
        return String.join("/", path, fileName);
    }

    public static boolean isNameFieldValid(String value) {
        // The blank check comes first because the pattern matcher throws on null.
        return StringUtils.isNotBlank(value) && isNameMatchConvention(value);
    }

    public static String getArchivePath(String packageName, String version) {
        // The package name appears twice, e.g. "p" and "1.0" give "/p/p-1.0.tar.gz".
        return "/" + packageName + "/" + packageName + "-" + version + TAR_GZ_EXTENSION;
    }

    public static String getRemoteArchiveUrl(String baseUrl, String packageName, String version) {
        // Unlike getArchiveUrl, the base is not trimmed and there are no api/pub or repository
        // segments, so a trailing slash in baseUrl gives "//".
        return String.join("/", baseUrl, PACKAGES, packageName, VERSIONS, version) + TAR_GZ_EXTENSION;
    }

    public static String getRemoteMetaDataUrl(String baseUrl, String packageName) {
        // For base "base" and package "p" this gives "base/api/packages/p".
        return String.join("/", baseUrl, "api", PACKAGES, packageName);
    }

    public static boolean isMetaData(String path) {
        return path.startsWith(CACHE_DIRECTORY_NAME) && path.endsWith(JSON_EXTENSION);
    }

    /**
     * Check if the name contains only lowercase alphanumeric plus dash, and starts with a letter
     * See the regex used: {@link #PATTERN_NAME_COMPILED}
     *
     * @param text - The text to test
     * @return true if the text matches the convention.
     */
    public static boolean isNameMatchConvention(String text) {
        return PATTERN_NAME_COMPILED.matcher(text).matches();
    }

    /**
     * @return Jackson ObjectMapper that was customized for reading/writing PUB yaml files.
     */
    public static ObjectMapper getPubYamlObjectMapper() {
        return PUB_MAPPER_YAML;
    }
    /**
     * @return Jackson ObjectMapper that was customized for reading/writing PUB json files.
     */
    public static ObjectMapper getPubJsonObjectMapper() {
        return PUB_MAPPER_JSON;
    }

    public static PubMetadata extractMetadata(
            PackageHandlerArtifactService downloadService, PackageArtifact artifact) {
        // A new extractor is made per call, but all of them share the static YAML mapper.
        PubMetadataExtractor extractor = new PubMetadataExtractor(downloadService, getPubYamlObjectMapper());
        return extractor.extract(artifact);
    }

    public static int getDepth(String path) {
        // A blank path counts as depth zero instead of one.
        if (StringUtils.isBlank(path)) {
            return 0;
        }
        // Depth is the number of separators plus one, e.g. "a/b/c" gives 3.
        return StringUtils.countMatches(PathUtils.trimSlashes(path), "/") + 1;
    }

    public static boolean isVersionFieldValid(String value) {
        boolean isValidVersion = false;
        // Any parse failure, including null or empty input, is logged at warn level and reported
        // as false instead of thrown. For example, "1.0.0-beta.1" passes.
        try {
            Version.valueOf(value);
            isValidVersion = true;
        } catch (Exception e) {
            log.warn("The version : {} is not a semver version : {}", value, e.getMessage());
        }
        return isValidVersion;
    }

    public static boolean isPubFile(String fileName) {
        return fileName.endsWith(TAR_GZ_EXTENSION);
    }

}
