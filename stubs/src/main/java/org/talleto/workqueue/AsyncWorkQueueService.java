// Stand-in for the host's work queue service (runs a task once per batch of items with the same unique key).
package org.talleto.workqueue;

public interface AsyncWorkQueueService {
    <T extends WorkItem> void execute(String workQueueName, T workItem, Runnable task, boolean waitForCompletion);

    <T extends WorkItem> void execute(String workQueueName, T workItem, Runnable task, boolean afterCommit,
            boolean failIfNoSession);
}
