/*
 * Parses Alpine package metadata lines and repository paths, checks parsed metadata for required
 * fields, and derives artifact properties, Q1 checksums and APKINDEX locations. Package paths are
 * expected as branch/repository/architecture/file. setPathAttributes splits such a path, and
 * getAlpinePropsToPutOnArtifact turns the result into a property multimap, overwriting the
 * metadata's architecture on the way. .PKGINFO lines take the form "key = value" with a space on
 * each side of '=', while index lines take the form "key:value". Both line parsers return an empty
 * string for comments, empty lines or lines without the separator.
 */
package com.jalrenor.ph.alpine.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.alpine.model.AlpineExtendedMetadata;
import com.jalrenor.ph.alpine.model.AlpineIndexEntry;
import com.jalrenor.ph.alpine.model.AlpineMetadata;
import com.jalrenor.ph.util.CollectionUtils;
import com.jalrenor.ph.util.PathUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.DatatypeConverter;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

@UtilityClass
@Slf4j
public class AlpineIndexUtils {

    public static boolean isAlpineFile(String fileName) {
        return fileName.endsWith(".apk");
    }

    public static boolean isValidAlpinePath(String path) {
        // The limit of 5 keeps any extra segments together in a fifth token, so deeper paths fail
        // the length check. For example, "v3.18/main/x86_64/foo.apk" gives 4 tokens, while a
        // leading slash adds an empty first token and gives 5.
        String[] tokens = path.split("/", 5);

        return (tokens.length == 4);
    }

    public static void setPathAttributes(AlpineExtendedMetadata alpineExtendedMetadata, String path) {
        String[] tokens = path.split("/", 5);

        // On an invalid path the metadata is left untouched, so its branch, repository and
        // architecture keep whatever they held before the call.
        if (!isValidAlpinePath(path)) {
            log.warn("Couldn't determine package attributes, isn't a valid Alpine package path.");
            return;
        }

        alpineExtendedMetadata.setBranch(tokens[0]);
        alpineExtendedMetadata.setRepository(tokens[1]);
        alpineExtendedMetadata.setArchitecture(tokens[2]);
    }

    public static String getPkgInfoLineKey(String line) {
        // The character just before '=' is dropped as the space of "key = value", so "pkgname =
        // musl" yields "pkgname". A line that starts with '=' has no key and yields an empty
        // string.
        if (isLegalPkgInfoLine(line) && line.indexOf('=') != 0) {
            return line.substring(0, line.indexOf('=') - 1);
        }
        return "";
    }

    public static String getPkgInfoLineValue(String line) {
        // At least one character must follow "= ". For example, "pkgver = 1.2-r0" yields "1.2-r0",
        // while "arch =" yields an empty string.
        if (isLegalPkgInfoLine(line) && line.length() > line.indexOf('=') + 2) {
            // +1 for '=', +1 for space after '='
            return line.substring(line.indexOf('=') + 2);
        }
        return "";
    }

    private static boolean isLegalPkgInfoLine(String line) {
        return StringUtils.isNotEmpty(line) && !line.startsWith("#") && line.contains("=");
    }

    public static String getIndexLineKey(String line) {
        // Index lines have no spaces around the separator, so the key is everything before the
        // first ':'. For example, "P:musl" yields "P".
        if (isLegalIndexLine(line) && line.indexOf(':') != 0) {
            return line.substring(0, line.indexOf(':'));
        }
        return "";
    }

    public static String getIndexLineValue(String line) {
        // Only the first ':' splits the line, so any later colons stay in the value. A line that
        // ends right after ':' yields an empty string.
        if (isLegalIndexLine(line) && line.length() > line.indexOf(':') + 1) {
            return line.substring(line.indexOf(':') + 1);
        }
        return "";
    }

    private static boolean isLegalIndexLine(String line) {
        return StringUtils.isNotEmpty(line) && !line.startsWith("#") && line.contains(":");
    }

    /**
     * Validates only the required fields are filled
     */
    public static boolean isValidMetadata(@Nullable AlpineMetadata alpineMetadata) {
        return alpineMetadata != null
                && StringUtils.isNotEmpty(alpineMetadata.getPackageName())
                && StringUtils.isNotEmpty(alpineMetadata.getVersion());
    }

    /**
     * Validates only the required fields are filled
     */
    public static boolean isValidIndex(AlpineIndexEntry index) {
        // The control checksum is required here on top of the name and version fields that
        // isValidMetadata checks.
        return index != null
                && StringUtils.isNotEmpty(index.getPackageName())
                && StringUtils.isNotEmpty(index.getVersion())
                && StringUtils.isNotEmpty(index.getControlChecksum());
    }

    /**
     * Encodes a hex sha1 to Alpine Q1 Base64 format
     *
     * @param sha1 - SHA1 to encode
     * @return Encoded SHA1
     */
    public static String encodeSha1ToAlpineChecksum(@NonNull String sha1) {
        // Reconstructing the same checksum the apk uses
        byte[] hex = DatatypeConverter.parseHexBinary(sha1);
        // A 40-character hex SHA-1 becomes 20 bytes, which encode to 28 Base64 characters with one
        // '=' pad. With the prefix, the result is 30 characters.
        String base64Hex = Base64.encodeBase64String(hex);

        return "Q1".concat(base64Hex);
    }

    public static long totalTimeSince(long startTime) {
        // Gives elapsed milliseconds, so startTime must come from System.currentTimeMillis.
        return System.currentTimeMillis() - startTime;
    }

    @Nonnull
    public static Multimap<String, String> getAlpinePropsToPutOnArtifact(String path, AlpineMetadata alpineMetadata) {
        // HashMultimap keeps each key/value pair only once, so repeated identical values collapse
        // into one.
        Multimap<String, String> alpineProperties = HashMultimap.create();
        // The wrapper built around the caller's metadata receives the path fields, and the
        // caller's alpineMetadata object itself is changed two lines below.
        AlpineExtendedMetadata alpineExtendedMetadata = AlpineExtendedMetadata.builder().alpineMetadata(alpineMetadata).build();
        AlpineIndexUtils.setPathAttributes(alpineExtendedMetadata, path);
        // The architecture taken from the package path overrides the one read from .PKGINFO
        alpineMetadata.setArchitecture(alpineExtendedMetadata.getArchitecture());

        CollectionUtils.addNotNullAndBlankPropertyToMultimap(alpineProperties, "alpine.name", alpineMetadata.getPackageName());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(alpineProperties, "alpine.version", alpineMetadata.getVersion());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(alpineProperties, "alpine.branch", alpineExtendedMetadata.getBranch());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(alpineProperties, "alpine.repository", alpineExtendedMetadata.getRepository());
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(alpineProperties, "alpine.architecture", alpineExtendedMetadata.getArchitecture());

        return alpineProperties;
    }

    public static String getCompressedApkIndexPath(String itemPath) {
        if (StringUtils.isEmpty(itemPath)) {
            // Null and empty input are returned unchanged rather than turned into an index path.
            return itemPath;
        }

        /*
        Given the path can point to the following:
        1. branch/repo/arch/<folderBetweenArchAndIndex>/APKINDEX.tar.gz - return path to APKINDEX.tar.gz
        2. branch/repo/arch/pkgpath.apk - return path to folderBetweenArchAndIndex/APKINDEX.tar.gz
        3. Path to one of the folders in the two folders above, return path to APKINDEX.tar.gz anyway (without checking folder existence)
         */
        if ("APKINDEX.tar.gz".equals(PathUtils.getLastPathElement(itemPath))) {
            return PathUtils.trimTrailingSlashes(itemPath);
        }

        // This uses contains rather than endsWith, so any last element with ".apk" inside it is
        // treated as a package. The index is then placed beside the package, in its parent folder.
        if (PathUtils.getLastPathElement(itemPath).contains(".apk")) {
            return PathUtils.trimTrailingSlashes(PathUtils.getParent(itemPath)) + PathUtils.PATH_SEPARATOR + "APKINDEX.tar.gz";
        }

        // Any other path is treated as a folder, and the index name is appended to it.
        return PathUtils.trimTrailingSlashes(itemPath) + PathUtils.PATH_SEPARATOR + "APKINDEX.tar.gz";
    }

    public static boolean isAPKIndexFile(String path) {
        // Matches by suffix only, so any path that ends in the index name counts, and null yields
        // false.
        return path != null && path.endsWith("APKINDEX.tar.gz");
    }
}
