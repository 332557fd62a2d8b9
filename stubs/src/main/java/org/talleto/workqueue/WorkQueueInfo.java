// Stand-in for the host's work queue declaration (workers, name, guard per unique key).
package org.talleto.workqueue;

import java.util.function.BiFunction;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jfrog.common.concurrency.ConflictsGuard;

@Getter
@RequiredArgsConstructor
public class WorkQueueInfo {
    private final int workers;
    private final String name;
    private final BiFunction<String, WorkQueueInfo, ConflictsGuard<String>> guardFactory;
}
