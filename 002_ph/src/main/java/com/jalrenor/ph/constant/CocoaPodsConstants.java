package com.jalrenor.ph.constant;

/**
 * Constants related to cocoapods
 */
public interface CocoaPodsConstants {

    /** CocoaPods api type */
    String COCOAPODS_API = "cocoapods";

    /** Media type for yaml content */
    String TEXT_YAML = "text/yaml";

    /**
     * Convenient directory path for pod related items
     */
    String PATH_PODS = "pod";

    /**
     * Convenient directory path for index items
     */
    String INDEX_DIR = ".pod";

    /**
     * Convenient directory path for cdn related items
     */
    String CDN_DIR = "cdn";

    /**
     * Convenient directory path for spec items
     */
    String SPECS_PATH = ".specs";

    /**
     * Path for spec api
     */
    String SPECS_PATH_API = "Specs";

    /**
     * Suffix for JSON podspec
     */
    String PODSPEC_JSON_EXTENSION = ".podspec.json";

    /**
     * Path separator to separate levels of a tree like structure
     */
    char PATH_SEPARATOR = '/';

    /**
     * Relative path to the spec tarball
     * Note: This is a tarball of the modified specs
     */
    String SPECS_TARBALL_PATH = SPECS_PATH + "/master.tar.gz";

    /**
     * Relative path to the non modified spec tarball
     * Note: This is a tarball of the unmodified specs, ie the podspec with the original path
     */
    String SPECS_TARBALL_PATH_UNMODIFIED = SPECS_PATH + "/unmodified-master.tar.gz";

    /**
     * Relative path to the gitrefs file
     */
    String SPECS_REFS_PATH = SPECS_PATH + "/gitrefs";

    /**
     * Position of the package name in the line of the cdn pods index file
     */
    int NAME_PACKAGE_POSITION_IN_CDN_INDEX_LINE = 0;

    /**
     * Position of the first version in the line of the cdn pods index file
     */
    int FIRST_VERSION_POSITION_IN_CDN_INDEX_LINE = 1;

    /**
     * Archive type of a gzipped tarball
     */
    String TGZ_ARCHIVE_TYPE = "tgz";

    /**
     * Possible prefix for an URL
     */
    String HTTP_PREFIX = "\\s*https?://";

    /**
     * Possible prefix for a GIT URL
     */
    String GIT_PREFIX = "\\s*git://";

    /**
     * Possible prefix for a GIT SSH URL
     */
    String GIT_SSH_PREFIX = "\\s*(.*)@";

    /**
     * Possible suffix for a GIT REPO URL
     */
    String GIT_REPO_SUFFIX = "(:?\\.git)$";

    /**
     * Git api path
     */
    String GIT_API="git";

    /**
     * Path for sources api
     */
    String PKG_API = "pkg";

    /**
     * Path for the external api
     */
    String EXTERNAL_API = "external";

    /**
     * Pods api
     */
    String PODS_API = "api/pods";
}
