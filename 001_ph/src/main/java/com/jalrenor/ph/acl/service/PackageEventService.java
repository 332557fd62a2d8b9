package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;

/**
 * The host's event queues. Implemented by the host.
 */
public interface PackageEventService {

    /** Empties the event queue of {@code repoKey}, if it has one. */
    void resetQueueIfExist(String repoKey) throws PackageException;
}
