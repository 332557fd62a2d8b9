/*
 * Declares the tunable system properties for Alpine indexing, each with a name and a default
 * value.
 */
package com.jalrenor.ph.alpine.constant;

import com.jalrenor.ph.acl.model.SystemProperty;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AlpineSystemProperties {

    /**
     * Both worker counts default to 5.
     */
    public static final SystemProperty<Integer> ALPINE_METADATA_CALCULATION_WORKERS_PROP = SystemProperty.of("alpine.metadata.calculation.workers", 5);
    public static final SystemProperty<Integer> ALPINE_VIRTUAL_METADATA_CALCULATION_WORKERS_PROP = SystemProperty.of("alpine.virtual.metadata.calculation.workers", 5);

    /**
     * Both flags default to true, and AlpineMetadataExtractor reads them by name with a fallback
     * of true as well.
     */
    public static final SystemProperty<Boolean> ALPINE_SHOULD_SET_PROPERTIES_PROP = SystemProperty.of("alpine.index.properties.setter", true);
    public static final SystemProperty<Boolean> ALPINE_SHOULD_CALCULATE_CHECKSUM_PROP = SystemProperty.of("alpine.index.checksum.calculate", true);
}
