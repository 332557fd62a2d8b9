package com.jalrenor.ph.pypi.constant;

import com.jalrenor.ph.acl.model.SystemProperty;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PypiSystemProperties {

    public static final SystemProperty<Boolean> PYPI_RELATIVE_URL_OPTIMIZER = SystemProperty.of("pypi.relative.url.optimizer", true);

    /**
     * Enable or disable the use of PypiIndexStream
     */
    public static final SystemProperty<Boolean> PYPI_INDEX_STREAM = SystemProperty.of("pypi.index.stream", true);

    public static final SystemProperty<Boolean> PREFER_METADATA_ON_ROOT_DEPTH_NAME = SystemProperty.of("pypi.index.preferMetadataOnRootDepth", true);

    /**
     * Pypi metadata calculation threads (applies to add/delete) and re-index processes
     */
    public static final SystemProperty<Integer> PYPI_METADATA_CALCULATION_WORKERS_PROP = SystemProperty.of("pypi.reindex.calculation.workers", 10);

    /**
     * Pypi metadata cache threads calculation for a remote repository
     */
    public static final SystemProperty<Integer> PYPI_REMOTE_INDEX_CALCULATION_THREADS = SystemProperty.of("pypi.remote.index.calculation.threads", 5);

    /**
     * Pypi metadata cache calculation for remote repository, optimization.
     */
    public static final SystemProperty<Boolean> PYPI_REMOTE_INDEX_CALCULATION_OPTIMIZATION_ENABLED = SystemProperty.of("pypi.enable.remote.index.calculation.optimization", Boolean.TRUE);

    /**
     * Pypi search as per latest package version when 'm' parameter passed otherwise as per 'min' version.
     */
    public static final SystemProperty<Boolean> PYPI_IS_PREFER_LATEST_VERSION_SEARCH = SystemProperty.of("pypi.preferLatestVersionSearch", true);

    /**
     * Pypi enforce the PEP 503 layout and naming convention for new artifact uploads.
     */
    public static final SystemProperty<Boolean> PYPI_ENFORCE_LAYOUT = SystemProperty.of("pypi.enforce.layout", false);

    /**
     * Pypi enforce the PEP 503 naming normalization for new artifact uploads.
     */
    public static final SystemProperty<Boolean> PYPI_ENFORCE_NAMING_NORMALIZATION = SystemProperty.of("pypi.enforce.naming.normalization", false);

}
