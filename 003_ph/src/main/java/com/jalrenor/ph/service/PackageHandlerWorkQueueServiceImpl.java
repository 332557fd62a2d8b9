/*
 * Runs PackageHandlerWorkQueueTask jobs on named queues of AsyncWorkQueueService. The public
 * methods only choose flags: the async variants set delayAfterCommit, optionally with
 * failIfNoSession, and the sync variant sets wait. The queued callback gathers the work item's
 * identical work items into a typed list and passes them to the task in a single doJob call.
 */
package com.jalrenor.ph.service;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.workqueue.AsyncWorkQueueService;
import org.talleto.workqueue.WorkItem;

@Slf4j
public class PackageHandlerWorkQueueServiceImpl implements PackageHandlerWorkQueueService {

    private final AsyncWorkQueueService asyncWorkQueueService;

    public PackageHandlerWorkQueueServiceImpl(AsyncWorkQueueService asyncWorkQueueService) {
        this.asyncWorkQueueService = asyncWorkQueueService;
    }

    public <T extends WorkItem> void executeTaskAsync(String workQueueName, T workItem, PackageHandlerWorkQueueTask<T> task) {
        execute(workQueueName, workItem, task, false, true, false);
    }

    public <T extends WorkItem> void executeTaskAsync(String workQueueName, T workItem, PackageHandlerWorkQueueTask<T> task, boolean failIfNoSession) {
        execute(workQueueName, workItem, task, false, true, failIfNoSession);
    }

    @Override
    public <T extends WorkItem> void executeTaskSyncAndWait(String workQueueName, T workItem, PackageHandlerWorkQueueTask<T> task) {
        execute(workQueueName, workItem, task, true, false, false);
    }

    /**
     * When delayAfterCommit is set, wait is not forwarded; the five-argument overload receives
     * true and failIfNoSession instead. Otherwise the four-argument overload receives wait.
     */
    private <T extends WorkItem> void execute(String workQueueName, T workItem, PackageHandlerWorkQueueTask<T> task,
                                              boolean wait, boolean delayAfterCommit, boolean failIfNoSession) {
        if (delayAfterCommit) {
            asyncWorkQueueService.execute(workQueueName, workItem, () -> execute(workItem, task), true, failIfNoSession);
        } else {
            asyncWorkQueueService.execute(workQueueName, workItem, () -> execute(workItem, task), wait);
        }
    }

    /**
     * An empty identical-items collection is only logged, and doJob is still called with an empty
     * list. Each element is cast unchecked to T.
     */
    private <T extends WorkItem> void execute(T workItem, PackageHandlerWorkQueueTask<T> task) {
        if (workItem.getIdenticalWorkItems().isEmpty()) {
            log.debug("The identical work items size for {} is zero.", workItem);
        }
        List<T> workItems = new ArrayList<>(workItem.getIdenticalWorkItems().size());
        workItem.getIdenticalWorkItems().forEach(wi -> workItems.add((T) wi));
        task.doJob(workItems);
    }
}
