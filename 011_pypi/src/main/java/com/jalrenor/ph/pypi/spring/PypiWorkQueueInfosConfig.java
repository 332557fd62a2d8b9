/*
 * Defines two work queues under the pypiNew profile, one named for repository index work and one
 * for package index work. Both read their worker count from the same system property, falling back
 * to that property's default. Both get the conflicts guard for each work key from the shared guard
 * service.
 */
package com.jalrenor.ph.pypi.spring;

import com.jalrenor.ph.pypi.constant.PypiSystemProperties;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("pypiNew")
public class PypiWorkQueueInfosConfig {
    /**
     * These names are public so other code can refer to the same queues without repeating the
     * strings.
     */
    public static final String PYPI_REPOSITORY_INDEX_WQ_NAME = "Pypi Repository Index";
    public static final String PYPI_PACKAGE_INDEX_WQ_NAME = "Pypi Package Index";

    @Bean
    public WorkQueueInfo pypiRepoMetadataWorkQueueInfo(PackageHandlerSystemPropsService confPropsService, PackageHandlerConflictsGuardService conflictsGuardService) {
        // The worker count is read once, when the bean is created. The lambda ignores its info
        // argument and returns the conflicts guard for the work key.
        return new WorkQueueInfo(confPropsService.getIntValue(PypiSystemProperties.PYPI_METADATA_CALCULATION_WORKERS_PROP.name(), PypiSystemProperties.PYPI_METADATA_CALCULATION_WORKERS_PROP.defaultValue()), PYPI_REPOSITORY_INDEX_WQ_NAME, (key, info) -> conflictsGuardService.getConflictsGuard(key));
    }

    @Bean
    public WorkQueueInfo pypiPackageMetadataWorkQueueInfo(PackageHandlerSystemPropsService confPropsService, PackageHandlerConflictsGuardService conflictsGuardService) {
        // Shares its worker property with the repository index queue, so changing that property
        // resizes both queues.
        return new WorkQueueInfo(confPropsService.getIntValue(PypiSystemProperties.PYPI_METADATA_CALCULATION_WORKERS_PROP.name(), PypiSystemProperties.PYPI_METADATA_CALCULATION_WORKERS_PROP.defaultValue()), PYPI_PACKAGE_INDEX_WQ_NAME, (key, info) -> conflictsGuardService.getConflictsGuard(key));
    }
}
