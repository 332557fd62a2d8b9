/*
 * Shared constants for the pub handler. Package property keys are built by putting "pub." in front
 * of each field name, for example "pub.devDependencies". The rest are the package archive suffix
 * and entry name, and the header, form field and status code used for uploads.
 */
package com.jalrenor.ph.pub.constant;

import javax.ws.rs.core.Response;

public class PubConstants {
    public static final String PROPERTY_PREFIX = "pub.";

    public static final String PUB_NAME = PROPERTY_PREFIX + "name";
    public static final String PUB_VERSION = PROPERTY_PREFIX + "version";
    public static final String PUB_DESCRIPTION = PROPERTY_PREFIX + "description";
    public static final String PUB_HOME_PAGE = PROPERTY_PREFIX + "homepage";
    public static final String PUB_REPOSITORY = PROPERTY_PREFIX + "repository";
    public static final String PUB_DEPENDENCIES = PROPERTY_PREFIX + "dependencies";
    public static final String PUB_DEV_DEPENDENCIES = PROPERTY_PREFIX + "devDependencies";
    public static final String PUB_PACKAGE_FILE_TYPE = ".tar.gz";
    public static final String PUB_ENVIRONMENT = PROPERTY_PREFIX + "environment";

    public static final String PUB_BASE_URL_KEY = "baseUrl";
    public static final String PUB_LOCATION_HEADER = "Location";
    /**
     * Resolves to 204 (No Content) through the JAX-RS status enum.
     */
    public static final int PUB_UPLOAD_STATUS_RESPONSE =  Response.Status.NO_CONTENT.getStatusCode();
    public static final String PUB_PACKAGE_TAR_GZ = "package.tar.gz";
    public static final String PUB_FILE_UPLOAD_NAME = "file";

}
