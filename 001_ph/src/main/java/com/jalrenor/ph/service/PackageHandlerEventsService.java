/*
 * Exposes a single queue operation: resetting a named queue, which applies only when the queue
 * exists. Failures are reported as PackageException.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;

public interface PackageHandlerEventsService {

    /**
     * Resets the given queue if it exists.
     * @param queueName The queue to reset
     * @throws PackageException If there was an issue resetting the queue
     */
    void resetQueueIfExist(String queueName) throws PackageException;
}
