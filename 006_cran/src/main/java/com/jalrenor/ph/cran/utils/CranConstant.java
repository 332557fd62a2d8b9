/*
 * Holds the string keys shared by the CRAN code: index file names, the temp and Archive directory
 * names, the cran.* attribute names written on artifacts, and the archive-mover system property.
 * Two static helpers derive a package's directory, or its PACKAGES index path, from an item path.
 */
package com.jalrenor.ph.cran.utils;

import com.jalrenor.ph.util.PathUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * CRAN constants for both the client and indexer part.
 *
 */
public interface CranConstant {
    String REPO_KEY = "repoKey";
    String PACKAGES_FILE = "PACKAGES";
    String PACKAGES_FILE_RDS = "PACKAGES.rds";
    String PACKAGES_FILE_GZ = "PACKAGES.gz";
    String PACKAGES_FILE_IN = "PACKAGES.in";
    String VIRTUAL_CACHE_METADATA_ROOT = ".packages";
    String TEMP_ROOT = ".temp";
    String ARCHIVE_DIRECTORY = "Archive";
    String DESCRIPTION_FILE = "DESCRIPTION";

    String CRAN_NAME = "cran.name";
    String CRAN_VERSION = "cran.version";
    String CRAN_PATH = "cran.path";
    String CRAN_TITLE = "cran.title";
    String CRAN_AUTHOR = "cran.author";
    String CRAN_MAINTAINER = "cran.maintainer";
    String CRAN_DESCRIPTION = "cran.description";
    String CRAN_LICENSE = "cran.license";
    String CRAN_DEPENDENCIES = "cran.dependencies";
    String CRAN_IMPORTS = "cran.imports";
    String CRAN_SUGGESTS = "cran.suggests";

	String USER_SYSTEM = "_system_";
	
	String CRAN_ARCHIVE_MOVER = "cran.archiveMover.enabled";
	
    /**
     * An empty or null path comes back unchanged. A path whose last element is already PACKAGES is
     * only trimmed of trailing slashes. Any other path maps to its directory plus PACKAGES, so
     * "src/contrib/foo_1.0.tar.gz" gives "src/contrib/PACKAGES".
     */
    static String getPackagesPath(String itemPath) {
        if (StringUtils.isEmpty(itemPath)) {
            return itemPath;
        }
        if (PACKAGES_FILE.equals(PathUtils.getLastPathElement(itemPath))) {
            return PathUtils.trimTrailingSlashes(itemPath);
        }
        return getPath(itemPath) + "/" + PACKAGES_FILE;
    }

	/**
	 * Strips one leading ".temp/" and then drops the last path element, so ".temp/src/contrib/abc"
	 * gives "src/contrib". The path must contain a '/', because substring with index -1 throws.
	 */
	static String getPath(String itemPath) {
		String pkg = itemPath.replaceFirst("^\\.temp/", "");
		int nameIdx = pkg.lastIndexOf("/");
		return pkg.substring(0, nameIdx);
	}
}
