/*
 * Forwards event-queue resets for a repository to the injected PackageEventService, passing the
 * repo key unchanged and letting any PackageException reach the caller.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.service.PackageEventService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PackageHandlerEventsServiceImpl implements PackageHandlerEventsService {


    private final PackageEventService packageEventService;

    public PackageHandlerEventsServiceImpl(PackageEventService packageEventService) {
        this.packageEventService = packageEventService;
    }

    @Override
    public void resetQueueIfExist(String repoKey) throws PackageException {
         packageEventService.resetQueueIfExist(repoKey);
    }
}
