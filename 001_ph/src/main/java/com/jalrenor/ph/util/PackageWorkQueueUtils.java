package com.jalrenor.ph.util;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.workqueue.WorkItem;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PackageWorkQueueUtils {

    /**
     * Iterate over the tasks, dropping an earlier occurrence of the same task instance and keeping the latest one.
     * <p>
     * When a ReIndex task is found, all previous tasks are discarded and iteration stops.
     */
    @NonNull
    public static <T extends WorkItem> List<T> orderTasks(final List<? extends T> tasks, Class<? extends T> reindexClass) {
        // Items are kept in arrival order, with each duplicate moved to the position of its last
        // occurrence.
        List<T> newTasks = new ArrayList<>();
        for (final T workItem : tasks) {
            // Matched by exact class, so a subclass of reindexClass is handled as an ordinary
            // task.
            if (workItem.getClass().equals(reindexClass)) {
                // Items after the reindex are dropped as well, because the loop stops here.
                newTasks.clear();
                newTasks.add(workItem);
                break;
            }
            // Duplicates are found by identity; equal but distinct items are all kept.
            final int index = getIndexByReference(newTasks, workItem);
            if (index != -1) {
                log.warn("Duplicate WorkItem of type {} detected", workItem.getClass().getName());
                newTasks.remove(index);
            }
            newTasks.add(workItem);
        }
        return newTasks;
    }

    /**
     * Uses == instead of equals, so a WorkItem's own equality rules do not apply.
     */
    private static <T extends WorkItem> int getIndexByReference(final List<? extends T> tasks, final WorkItem workItem) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i) == workItem) {
                return i;
            }
        }
        return -1;
    }
}
