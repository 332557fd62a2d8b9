/*
 * Holds the string constants shared by the Alpine indexing code: index archive and entry names,
 * the package and public key file suffixes, tar entry names read from packages, the metadata cache
 * root folder and the alpine.* property keys.
 */
package com.jalrenor.ph.alpine.constant;

import lombok.experimental.UtilityClass;

@UtilityClass
public class AlpineConstants {

    // The Alpine index file name
    public static final String COMPRESSED_APKINDEX = "APKINDEX.tar.gz";
    public static final String COMPRESSED_UNSIGNED_APKINDEX = "APKINDEX.unsigned.tar.gz";
    /**
     * Name of the tar entry that AlpineIndexReader extracts from the compressed index archive.
     */
    public static final String APKINDEX = "APKINDEX";
    // APK extension used in Alpine Package Repositories.
    public static final String ALPINE_EXTENSION = ".apk";
    // The root path for storing the metadata of the alpine package manager.
    public static final String ALPINE_CACHE_METADATA_ROOT = ".index";
    // string of the location of pkg_info file inside the general control.tar.gz file
    public static final String PKG_INFO = ".PKGINFO";
    // string of the location of RSA signature inside the signature tar.gz file
    public static final String RSA_SIGNATURE_PREFIX = ".SIGN.RSA.";
    // extension of the rsa public keys
    public static final String RSA_PUBLIC_KEY_EXTENSION = ".rsa.pub";

    /**
     * Property key names in the alpine.* namespace, one per package coordinate field.
     */
    public static final String ALPINE_NAME = "alpine.name";
    public static final String ALPINE_VERSION = "alpine.version";
    public static final String ALPINE_BRANCH = "alpine.branch";
    public static final String ALPINE_REPOSITORY = "alpine.repository";
    public static final String ALPINE_ARCHITECTURE = "alpine.architecture";

}
