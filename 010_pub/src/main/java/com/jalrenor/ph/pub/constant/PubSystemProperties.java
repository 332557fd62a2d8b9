/*
 * Declares the configurable count of metadata calculation workers, read from its system property
 * with a default of 5.
 */
package com.jalrenor.ph.pub.constant;

import com.jalrenor.ph.acl.model.SystemProperty;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PubSystemProperties {

    public static final SystemProperty<Integer> PUB_METADATA_CALCULATION_WORKERS_PROP =
            SystemProperty.of("pub.metadata.calculation.workers", 5);
}
