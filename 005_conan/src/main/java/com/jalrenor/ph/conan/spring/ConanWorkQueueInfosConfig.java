/*
 * Defines two work-queue descriptors for Conan indexing, one for metadata and one for packages,
 * active only under the conanNew profile. Each takes its worker count from a system property
 * through PackageHandlerSystemPropsService, falling back to that property's default. Each passes a
 * lambda that fetches the conflicts guard for a key and ignores the lambda's second argument.
 */
package com.jalrenor.ph.conan.spring;

import com.jalrenor.ph.conan.constant.ConanSystemProperties;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Conan work queue infos config.
 */
@Configuration
@Profile("conanNew")
public class ConanWorkQueueInfosConfig {

    /**
     * The two queues differ only in this name and in the property that sets the worker count.
     */
    public static final String CONAN_METADATA_WQ_NAME = "Conan PH Metadata";
    public static final String CONAN_PACKAGES_WQ_NAME = "Conan PH Packages";

    @Bean
    public WorkQueueInfo conanMetadataWorkQueueInfoPH(PackageHandlerSystemPropsService confPropsService,
                                                      PackageHandlerConflictsGuardService conflictsGuardService) {
        // The worker count is read once, when the bean is created. Both beans have type
        // WorkQueueInfo, so an injection point expecting a single one needs a bean name to choose.
        return new WorkQueueInfo(
                confPropsService.getIntValue(ConanSystemProperties.CONAN_METADATA_INDEX_WORKERS.name(), ConanSystemProperties.CONAN_METADATA_INDEX_WORKERS.defaultValue()),
                CONAN_METADATA_WQ_NAME, (key, info) -> conflictsGuardService.getConflictsGuard(key));
    }

    @Bean
    public WorkQueueInfo conanPackagesWorkQueueInfoPH(PackageHandlerSystemPropsService confPropsService,
                                                      PackageHandlerConflictsGuardService conflictsGuardService) {
        return new WorkQueueInfo(
                confPropsService.getIntValue(ConanSystemProperties.CONAN_METADATA_PACKAGES_INDEX_WORKERS.name(), ConanSystemProperties.CONAN_METADATA_PACKAGES_INDEX_WORKERS.defaultValue()),
                CONAN_PACKAGES_WQ_NAME, (key, info) -> conflictsGuardService.getConflictsGuard(key));
    }
}
