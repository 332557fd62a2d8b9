/*
 * Derives names and paths for per-package index and storage files. A package id is lower-cased and
 * given a versioned /index or /storage ending, and the index file lives under the index directory
 * inside the internal metadata folder. The same endings are stripped off again to recover the id,
 * and temp-file paths are built on the local file system with parent directories created.
 */
package com.jalrenor.ph.util;

import java.io.File;
import java.util.Locale;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class IndexPathUtil {

    public static final String INTERNAL_METADATA_FOLDER = ".jfrog";
    public static final String INDEX_DIR_PATH = String.join("/", INTERNAL_METADATA_FOLDER, ".index");
    public static final String INDEX_FILE_ENDING = "/index";
    public static final String STORAGE_FILE_ENDING = "/storage";

    private static final String INDEX_VERSION = "/v1";
    private static final String INDEX_SUFFIX = INDEX_VERSION + INDEX_FILE_ENDING;
    /**
     * The version segment is optional in the pattern, so both mypkg/v1/index and mypkg/index strip
     * back to mypkg.
     */
    private static final String INDEX_SUFFIX_PATTERN = "(/v\\d+)?" + INDEX_FILE_ENDING + "$";
    private static final String STORAGE_SUFFIX = INDEX_VERSION + STORAGE_FILE_ENDING;
    private static final String STORAGE_SUFFIX_PATTERN = "(/v\\d+)?" + STORAGE_FILE_ENDING + "$";

    public static String pathToIndexTempFile(@NonNull String artifactoryTmpDir, @NonNull String indexName, @NonNull String repoKey) {
        File tempPathOnFs = new File(String.join(File.separator, artifactoryTmpDir, repoKey, indexName));
        // check the directories structure is in place (i.e. ${artifactory_home}/data/temp/index/local-maven/org/)
        new File(tempPathOnFs.getParent()).mkdirs();
        return tempPathOnFs.getAbsolutePath();
    }

    public static String pathToIndexFile(@NonNull String indexName) {
        return INDEX_DIR_PATH + "/" + indexName;
    }

    public static String tmpPath(@NonNull String tmpDir, @NonNull String indexName) {
        return String.join("/", tmpDir, indexName);
    }

    public static String indexName(@NonNull String packageId) {
        // Example: MyPkg becomes mypkg/v1/index; Locale.ROOT keeps lower-casing independent of the
        // default locale.
        return packageId.toLowerCase(Locale.ROOT) + INDEX_SUFFIX;
    }

    public static String storageName(@NonNull String packageId) {
        return packageId.toLowerCase(Locale.ROOT) + STORAGE_SUFFIX;
    }

    public static String extractPackageIdFromIndexName(@NonNull String indexOrStorageName) {
        return indexOrStorageName.replaceAll(INDEX_SUFFIX_PATTERN, "")
                .replaceAll(STORAGE_SUFFIX_PATTERN, "");
    }

    public static String extractPackageIdFromIndexPath(@NonNull String indexOrStoragePath) {
        // Every occurrence of the index directory prefix plus slash is removed before either
        // suffix, so a full index or storage path reduces to the bare package id.
        return indexOrStoragePath.replace(INDEX_DIR_PATH + "/", "")
                .replaceAll(INDEX_SUFFIX_PATTERN, "")
                .replaceAll(STORAGE_SUFFIX_PATTERN, "");
    }

    public static String storageNameFromIndex(@NonNull String indexName) {
        if (!isIndexNameValid(indexName)) {
            throw new IllegalArgumentException("Index should contain both index and storage names separated by " + INDEX_SUFFIX);
        }
        // Example: mypkg/v1/index becomes mypkg/v1/storage.
        return indexName.replace(INDEX_SUFFIX, "") + STORAGE_SUFFIX;
    }

    public static boolean isIndexNameValid(@NonNull String indexName) {
        // The length check rejects the bare suffix /v1/index, which would leave an empty package
        // id.
        return indexName.endsWith(INDEX_SUFFIX) && indexName.length() > INDEX_SUFFIX.length();
    }
}
