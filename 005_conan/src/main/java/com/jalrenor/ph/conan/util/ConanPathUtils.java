package com.jalrenor.ph.conan.util;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.conan.model.ConanPackageModel;
import com.jalrenor.ph.util.PathUtils;

import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

/**
 * Class to contain methods for parsing Conan repo paths
 */
@UtilityClass
@Slf4j
public final class ConanPathUtils {
    // File and folder names
    public static final String CONANINFO = "conaninfo.txt";
    public static final String CONANFILE = "conanfile.py";
    public static final String EXPORT = "export";
    public static final String PACKAGE = "package";
    public static final String TIMESTAMP_FILE = ".timestamp";
    public static final String INDEX_FILE = "index.json";
    public static final String PACKAGES_INDEX_FILE = ".conan/packages.ref.json";
    // e.g: _/zlib/1.2.13/_/index.json
    private static final Pattern TOP_LEVEL_INDEX = Pattern.compile("[^/]+/[^/]+/[^/]+/[^/]+/index.json");


    /**
     * Check if the given path is a conaninfo.txt file.
     *
     * @param path a path to check.
     * @return true if the given path is a conaninfo.txt file.
     */
    public static boolean isConanInfoFile(@NonNull String path) {
        return path.endsWith(CONANINFO);
    }

    public static boolean isConanTopLevelIndex(@NonNull String path) {
        return TOP_LEVEL_INDEX.matcher(path).matches();
    }

    /**
     * Check if the given path is a conanfile.py file.
     *
     * @param path path to check.
     * @return true if the given path is a conanfile.py file, false otherwise.
     */
    public static boolean isPackageRecipe(@NonNull String path) {
        return path.endsWith(EXPORT + "/" + CONANFILE);
    }

    /**
     * Based on the given ConanPackageModel, will return the fullPath for the package file.
     *
     * @param packageModel model to get fullPath from.
     * @return fullPath for the given ConanPackageModel object.
     */
    public static String getPackageFullPath(@NonNull ConanPackageModel packageModel) {
        return String.join("/",
                getPackagePath(
                        packageModel.getPackageName(),
                        packageModel.getVersion(),
                        packageModel.getUser(),
                        packageModel.getChannel(),
                        packageModel.getPackageId(),
                        packageModel.getRRev(),
                        packageModel.getPRev()),
                packageModel.getPackageFilePath());
    }

    /**
     * Returns the package path part of the full package path.
     *
     * @param packageName  Name of the package.
     * @param version      Version of the package.
     * @param channel      Channel of the package.
     * @param user         User of the package.
     * @param packageId    Package ID of the package.
     * @param rRev         Recipe revision ID of the package.
     * @param pRev         Package revision ID of the package.
     * @return Package path part of the full package path.
     */
    private static String getPackagePath(String packageName, String version, String user, String channel, String packageId, String rRev, String pRev) {
        return String.join("/",
                user,
                packageName,
                version,
                channel,
                rRev,
                PACKAGE,
                packageId,
                pRev);
    }

    public static String getRecipePath(String packageName, String version, String user, String channel) {
        return String.join("/", user, packageName, version, channel);
    }

    public static String getConanFilePath(String user, String packageName, String version, String channel, String rRev) {
        return String.join("/", user, packageName, version, channel, rRev, EXPORT, CONANFILE);
    }

    /**
     * Extracts the conan revision root folder path from the given conan path, that could be <code>'/export/'</code> or <code>/package/</code>.<br>
     * For example:
     * <ul>
     * <li> from <b>_/zlib/1.2.13/_/0/export/conanfile.py</b> will result <b>_/zlib/1.2.13/_/0/</b></li>
     * <li> from <b>_/zlib/1.2.13/_/0/package/de9169f4ca9e36fa5c3d1051efe05925404865f9/0/conaninfo.txt</b> will result <b>_/zlib/1.2.13/_/0/package/de9169f4ca9e36fa5c3d1051efe05925404865f9/0/</b></li>
     * </ul>
     *
     * @param path the path to extract the revision root folder from.
     * @return the revision root folder if the given path is under a recipe
     * or package revision, or {@code null} if it's not under one of these types of paths.
     */
    @Nullable
    public static String getRevisionRootFolderByPath(@NonNull String path) {
        ConanPathType pathType = getPathType(path);

        if (ConanPathType.RECIPE.equals(pathType)) {
            // Should get full path up to 5th slash
            return getPathByType(path, 5);
        }

        if (ConanPathType.PACKAGE.equals(pathType)) {
            // Should get full path up to 8th slash
            return getPathByType(path, 8);
        }

        return null;
    }

    /**
     * Check if the given Conan path is under a recipe or package type.<br>
     *
     * @param path the path to check.
     * @return the ConanPathType if the given path is under a recipe or package,
     * <code>ConanPathType.UNKNOWN</code> if it's not under one of these types of paths.
     */
    private static ConanPathType getPathType(String path) {
        if (StringUtils.isEmpty(path)) {
            return ConanPathType.UNKNOWN;
        } else {
            // Expected form (split by "/"):
            // _/mylib/1.0.0/_/0/export/conanfile.py
            // _/mylib/1.0.0/_/0/package/<package_id>/0/conaninfo.txt

            String[] tokens = path.split("/");
            if (tokens.length <= 5) {
                return ConanPathType.UNKNOWN;
            }

            String pathType = tokens[5];
            if (EXPORT.equals(pathType)) {
                return ConanPathType.RECIPE;
            }
            if (PACKAGE.equals(pathType)) {
                return ConanPathType.PACKAGE;
            }
        }

        return ConanPathType.UNKNOWN;
    }

    private static String getPathByType(@NonNull String path, int lastSlashLocation) {
        int indexOfPRev = StringUtils.ordinalIndexOf(path, "/", lastSlashLocation);
        if (indexOfPRev == -1) {
            return null;
        }
        return path.substring(0, indexOfPRev + 1);
    }

    /**
     * Returns the full export path for the given package model.<br>
     * For example:<p>
     * _/zlib/1.2.13/_/e80d7a7865230d92265bdcbeb3125d/export/conanfile.py
     *
     * @param packageModel the package model to get its export path.
     * @return export path of the conanfile.py of the given package.
     */
    public static String getExportFullPath(@NonNull ConanPackageModel packageModel) {
        return String.join("/",
                getExportPath(
                        packageModel.getPackageName(),
                        packageModel.getVersion(),
                        packageModel.getUser(),
                        packageModel.getChannel(),
                        packageModel.getRRev()),
                packageModel.getPackageFilePath());
    }

    /**
     * Returns the export path part of the full package path.
     *
     * @param packageName Name of the package.
     * @param version     Version of the package.
     * @param channel     Channel of the package.
     * @param user        User of the package.
     * @param rRev        RecipeRevision revision ID.
     * @return Export path part of the full package path.
     */
    public static String getExportPath(String packageName, String version, String user, String channel, String rRev) {
        return String.join("/",
                user,
                packageName,
                version,
                channel,
                rRev,
                EXPORT);
    }

    public static String getTimestampFilePath(@NonNull String revisionRootFolder) {
        if (StringUtils.isEmpty(revisionRootFolder)) {
            throw new IllegalArgumentException("revisionRootFolder is empty");
        }

        return PathUtils.trimTrailingSlashes(revisionRootFolder) + "/" + TIMESTAMP_FILE;
    }

    public static String getRecipeAndInfoCommonRevision(String path) throws PackageException {
        if (StringUtils.isEmpty(path)) {
            throw new PackageException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Empty conan path", "Empty conan path");
        }

        // Expected form (split by "/"):
        // _/mylib/1.0.0/_/0/export/conanfile.py
        // _/mylib/1.0.0/_/0/package/<package_id>/0/conaninfo.txt

        int indexOfPRev = StringUtils.ordinalIndexOf(path, "/", 5);
        if (indexOfPRev == -1) {
            throw new PackageException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Illegal conan path", "Illegal conan path");
        }

        return path.substring(0, indexOfPRev);
    }

    /**
     * @param path path to check.
     * @return ConanPathType based on len of tokens array.
     */
    public static ConanPathType getIndexTypeByPath(@NonNull String path) {
        if (StringUtils.isEmpty(path)) {
            return ConanPathType.UNKNOWN;
        }
        String[] tokens = path.split("/");
        if (tokens.length == 5) {
            // _/zlib/1.2.13/_/<recipe_revision>
            return ConanPathType.RECIPE;
        }
        if (tokens.length == 8) {
            // _/zlib/1.2.13/_/<recipe_revision>/package/<package_id>/<package_revision>
            return ConanPathType.PACKAGE;
        }
        return ConanPathType.UNKNOWN;
    }

    public static String getRecipeReferenceV1(@NonNull String path) {
        // Expected form (split by "/"):
        // _/mylib/1.0.0/_/0/export/conanfile.py
        // _/mylib/1.0.0/_/0/package/<package_id>/0/conaninfo.txt

        String[] tokens = path.split("/", 5);
        if (tokens.length < 4) {
            throw new IllegalArgumentException("recipeReference path should have at least 4 tokens");
        }
        String user = tokens[0];
        String packageName = tokens[1];
        String version = tokens[2];
        String channel = tokens[3];
        return getRecipeReference(packageName, version, user, channel);
    }

    private static String getRecipeReference(String packageName, String version, String user, String channel) {
        return String.join("/", packageName, version + "@" + user, channel);
    }

    public static String getPackageReference(@NonNull String path, boolean includePRev) {
        // Expected form (split by "/"):
        // _/mylib/1.0.0/_/0/package/<package_id>/0/conaninfo.txt
        String[] tokens = path.split("/", 9);
        if (tokens.length < 8) {
            throw new IllegalArgumentException("packageReference path should have at least 8 tokens");
        }
        String recipeRevision = getRecipeReference(tokens);
        String packageId = tokens[6];
        String pRev = tokens[7];
        String result = recipeRevision + ":" + packageId;
        return includePRev ? result + "#" + pRev : result;
    }

    private static String getRecipeReference(String[] tokens) {
        String user = tokens[0];
        String packageName = tokens[1];
        String version = tokens[2];
        String channel = tokens[3];
        String rRev = tokens[4];
        return String.join("/", packageName, version + "@" + user, channel + "#" + rRev);
    }

    public static String getIndexFilePath(String contextPath) {
        if (StringUtils.isEmpty(contextPath)) {
            throw new IllegalArgumentException("WorkContext must contain index file folder as contextPath");
        }
        return PathUtils.trimTrailingSlashes(contextPath) + "/index.json";
    }

    public static boolean isUnderValidPathTimestamp(String path) {
        // we are interested in path that is 5 or 8 level under conan repo
        int count = StringUtils.countMatches(path, "/");
        return count == 5 || count == 8;
    }

    public static boolean isConanMetadata(@NonNull String path) {
        return path.endsWith(INDEX_FILE) || path.endsWith(PACKAGES_INDEX_FILE) || path.endsWith(TIMESTAMP_FILE);
    }
}
