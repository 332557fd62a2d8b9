/*
 * Submits a work item and its processing task to a named work queue, asynchronously with optional
 * deduplication, or synchronously with the caller waiting.
 */
package com.jalrenor.ph.service;

import org.talleto.workqueue.WorkItem;

public interface PackageHandlerWorkQueueService {
    <T extends WorkItem> void executeTaskAsync(String workQueueName, T workItem, PackageHandlerWorkQueueTask<T> task);

    <T extends WorkItem> void executeTaskAsync(String workQueueName, T workItem, PackageHandlerWorkQueueTask<T> task, boolean deduplicate);

    <T extends WorkItem> void executeTaskSyncAndWait(String workQueueName, T workItem, PackageHandlerWorkQueueTask<T> task);
}
