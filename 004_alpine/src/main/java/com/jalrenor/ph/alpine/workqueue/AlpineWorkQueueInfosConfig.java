/*
 * Registers two Spring beans that describe work queues for Alpine metadata calculation, one for
 * regular and one for virtual metadata. Each bean reads its worker count from a system property,
 * falling back to that property's default, and names its queue with a public constant. Both beans
 * map each queue key to a conflicts guard from the shared conflicts guard service.
 */
package com.jalrenor.ph.alpine.workqueue;

import com.jalrenor.ph.alpine.constant.AlpineSystemProperties;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AlpineWorkQueueInfosConfig {
    public static final String ALPINE_METADATA_WQ_NAME = "Alpine Pkg Metadata";
    public static final String ALPINE_VIRTUAL_METADATA_WQ_NAME = "Alpine Virtual Pkg Metadata";

    @Bean
    public WorkQueueInfo alpineMetadataWorkQueuesInfo(PackageHandlerSystemPropsService systemPropsService,
                                                        PackageHandlerConflictsGuardService conflictsGuardService) {
        // The worker count is read once, when this bean is created, so a later change to the
        // property does not resize this queue.
        return new WorkQueueInfo(
                systemPropsService.getIntValue(
                        AlpineSystemProperties.ALPINE_METADATA_CALCULATION_WORKERS_PROP.name(),
                        AlpineSystemProperties.ALPINE_METADATA_CALCULATION_WORKERS_PROP.defaultValue()
                ),
                ALPINE_METADATA_WQ_NAME,
                (key, info) -> conflictsGuardService.getConflictsGuard(key)
        );
    }

    @Bean
    public WorkQueueInfo alpineVirtualMetadataWorkQueuesInfo(PackageHandlerSystemPropsService systemPropsService,
                                                             PackageHandlerConflictsGuardService conflictsGuardService) {
        // This bean has the same shape as the one above, but its own property lets the virtual
        // metadata workers be sized separately.
        return new WorkQueueInfo(
                systemPropsService.getIntValue(AlpineSystemProperties.ALPINE_VIRTUAL_METADATA_CALCULATION_WORKERS_PROP.name(),
                        AlpineSystemProperties.ALPINE_VIRTUAL_METADATA_CALCULATION_WORKERS_PROP.defaultValue()
                ),
                ALPINE_VIRTUAL_METADATA_WQ_NAME,
                (key, info) -> conflictsGuardService.getConflictsGuard(key)
        );
    }
}
