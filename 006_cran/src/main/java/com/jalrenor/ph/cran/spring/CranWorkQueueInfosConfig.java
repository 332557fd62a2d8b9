/*
 * Registers the work queue that CranVirtualRepository names for its metadata work, sized by a
 * configurable worker count.
 */
package com.jalrenor.ph.cran.spring;

import com.jalrenor.ph.cran.CranProperties;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CranWorkQueueInfosConfig {
    /**
     * Also returned by CranVirtualRepository.getVirtualMetadataWorkQueueName, so both sides must
     * keep the same string.
     */
    public static final String CRAN_V2_METADATA_WQ_NAME = "Cran V2 Metadata";

    @Bean
    public WorkQueueInfo cranMetadataWorkQueueInfo(PackageHandlerSystemPropsService confPropsService,
                                                      PackageHandlerConflictsGuardService conflictsGuardService) {
        // The worker count is read from the CRAN property, falling back to its default, and each
        // work key gets its conflicts guard from the guard service.
        return new WorkQueueInfo(
                confPropsService.getIntValue(CranProperties.CRAN_METADATA_CALCULATION_WORKERS_PROP.name(), CranProperties.CRAN_METADATA_CALCULATION_WORKERS_PROP.defaultValue()),
                CRAN_V2_METADATA_WQ_NAME, (key, info) -> conflictsGuardService.getConflictsGuard(key));
    }
}
