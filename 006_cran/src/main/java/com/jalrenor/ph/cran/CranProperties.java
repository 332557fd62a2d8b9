package com.jalrenor.ph.cran;

import com.jalrenor.ph.acl.model.SystemProperty;

/**
 * Cran specific system property definitions
 */
public abstract class CranProperties {
    private CranProperties() {}
    /**
     * The amount of indexing workers (threads) to start
     */
    public static final SystemProperty<Integer> CRAN_METADATA_CALCULATION_WORKERS_PROP = SystemProperty.of("cran.metadata.calculation.workers", 5);
}
