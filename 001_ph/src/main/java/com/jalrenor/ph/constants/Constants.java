/*
 * Lombok makes these static: the JFrog cache directory name and remote-cache suffix.
 */
package com.jalrenor.ph.constants;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
    public final String JFROG_CACHE_DIR = ".jfrog";
    public final String REMOTE_CACHE_SUFFIX = "-cache";
}
