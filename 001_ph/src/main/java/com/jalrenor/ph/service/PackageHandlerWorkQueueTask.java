/*
 * Processes a batch of work items in one call to doJob.
 */
package com.jalrenor.ph.service;

import java.util.List;

import org.talleto.workqueue.WorkItem;

public interface PackageHandlerWorkQueueTask<T extends WorkItem> {
    void doJob (List<T> workItems);
}
