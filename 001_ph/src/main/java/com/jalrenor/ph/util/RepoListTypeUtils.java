/*
 * String constants naming two repository list kinds.
 */
package com.jalrenor.ph.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RepoListTypeUtils {
    public static final String AVAILABLE = "available";
    public static final String SELECTED = "selected";
}
