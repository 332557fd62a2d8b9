// Stand-in for the host's custom executor settings of a queue task.
package org.talleto.async;

import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AsyncCustomExecutorInfo {
    private final Function<String, String> customKey;
    private final Supplier<Integer> workQueueWorkers;
    private final AsyncExecutor executor;
}
