/*
 * Holds one immutable set of the six pypi.* property keys put on PyPI artifacts; Set.of rejects
 * nulls and duplicates.
 */
package com.jalrenor.ph.pypi.constant;

import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PypiConstants {
    /**
     * The properties PypiMetadataExtractor writes on PyPI artifacts.
     */
    public static final Set<String> LOCALLY_GENERATED_PROPERTIES = Set.of("pypi.name", "pypi.normalized.name",
            "pypi.version", "pypi.summary", "pypi.requires.python", "pypi.yanked");
}
