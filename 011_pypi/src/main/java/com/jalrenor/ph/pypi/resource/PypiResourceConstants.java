/*
 * Path literals and path-parameter names that PypiResource joins into its route templates, e.g.
 * SIMPLE + "/{" + NAME + "}" gives "simple/{name}".
 */
package com.jalrenor.ph.pypi.resource;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PypiResourceConstants {
    public static final String SIMPLE = "simple";
    public static final String PACKAGES = "packages";
    public static final String NAME = "name";
    public static final String USER = "user";
    public static final String SCOPE = "scope";
    public static final String VERSION = "version";
    public static final String PATH = "path";
}
