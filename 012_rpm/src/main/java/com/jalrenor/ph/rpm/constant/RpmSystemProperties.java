/*
 * Worker counts for metadata calculation, each read from a system property with a default: 8 for
 * RPM metadata, 5 for the virtual variant keyed under yum.
 */
package com.jalrenor.ph.rpm.constant;

import com.jalrenor.ph.acl.model.SystemProperty;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class RpmSystemProperties {
    public static final SystemProperty<Integer> RPM_METADATA_CALCULATION_WORKERS_PROP = SystemProperty.of("rpm.metadata.calculation.workers", 8);
    public static final SystemProperty<Integer> RPM_VIRTUAL_METADATA_CALCULATION_WORKERS_PROP = SystemProperty.of("yum.virtual.metadata.calculation.workers", 5);
}
