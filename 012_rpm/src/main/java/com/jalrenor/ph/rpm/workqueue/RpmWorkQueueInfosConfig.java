/*
 * Defines two Spring WorkQueueInfo beans, one for RPM package metadata and one for virtual
 * metadata. Each bean takes its worker count from its own system property, falling back to that
 * property's default. Each uses a fixed queue name and a function that picks a conflicts guard
 * from the conflicts guard service for each key. Because the counts come from separate properties,
 * the two queues are sized independently.
 */
package com.jalrenor.ph.rpm.workqueue;

import com.jalrenor.ph.rpm.constant.RpmSystemProperties;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RpmWorkQueueInfosConfig {

    /**
     * These names are the queue names passed to WorkQueueInfo, one per bean below.
     */
    public static final String RPM_METADATA_WQ_NAME = "Rpm Pkg Metadata";
    public static final String RPM_VIRTUAL_METADATA_WQ_NAME = "Rpm Virtual Pkg Metadata";

    @Bean
    public WorkQueueInfo rpmMetadataWorkQueuesInfo(PackageHandlerSystemPropsService systemPropsService, PackageHandlerConflictsGuardService conflictsGuardService) {
        return new WorkQueueInfo(
                systemPropsService.getIntValue(RpmSystemProperties.RPM_METADATA_CALCULATION_WORKERS_PROP.name(), RpmSystemProperties.RPM_METADATA_CALCULATION_WORKERS_PROP.defaultValue()),
                RPM_METADATA_WQ_NAME,
                (k, i) -> conflictsGuardService.getConflictsGuard(k));
    }

    @Bean
    public WorkQueueInfo rpmVirtualMetadataWorkQueuesInfo(PackageHandlerSystemPropsService systemPropsService, PackageHandlerConflictsGuardService conflictsGuardService) {
        return new WorkQueueInfo(
                systemPropsService.getIntValue(RpmSystemProperties.RPM_VIRTUAL_METADATA_CALCULATION_WORKERS_PROP.name(), RpmSystemProperties.RPM_VIRTUAL_METADATA_CALCULATION_WORKERS_PROP.defaultValue()),
                RPM_VIRTUAL_METADATA_WQ_NAME,
                (k, i) -> conflictsGuardService.getConflictsGuard(k));
    }
}
