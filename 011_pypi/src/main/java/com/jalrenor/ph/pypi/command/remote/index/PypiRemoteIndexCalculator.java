/*
 * Runs simple-index calculations for remote repositories on a shared thread pool, with at most one
 * calculation in flight per repository key. calculate stores a future in a concurrent map under
 * the repo key, and callers asking for the same key meanwhile receive that same future. The task
 * removes its own entry when it ends, so the next call starts a fresh calculation. The pool size
 * comes from a system property, and a JVM shutdown hook shuts the pool down.
 */
package com.jalrenor.ph.pypi.command.remote.index;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.ph.pypi.constant.PypiSystemProperties.PYPI_REMOTE_INDEX_CALCULATION_THREADS;

@Slf4j
public class PypiRemoteIndexCalculator {

    private final PackageHandlerService packageHandlerService;
    private final ExecutorService executor;
    /**
     * Holds only queued or running calculations, keyed by repo key; each entry is removed by its
     * own task in the finally block.
     */
    private final Map<String, Future<PypiSimpleIndex>> executingFutures;

    public PypiRemoteIndexCalculator(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
        int threadsCount = packageHandlerService.systemPropsService()
                .getIntValue(PYPI_REMOTE_INDEX_CALCULATION_THREADS.name(),
                        PYPI_REMOTE_INDEX_CALCULATION_THREADS.defaultValue());
        executor = createExecutorService(threadsCount);

        // ExecutorService.shutdown stops new submissions but lets queued and running tasks finish.
        Thread printingHook = new Thread(executor::shutdown);
        Runtime.getRuntime().addShutdownHook(printingHook);

        executingFutures = new ConcurrentHashMap<>();
    }

    /**
     * Uses the injected executor and map as given; no shutdown hook is registered on this path.
     */
    @VisibleForTesting
    PypiRemoteIndexCalculator(PackageHandlerService packageHandlerService,ExecutorService executorService, Map<String, Future<PypiSimpleIndex>> executingFutures) {
        this.packageHandlerService = packageHandlerService;
        this.executor = executorService;
        this.executingFutures = executingFutures;
    }

    /**
     * Helper method to create executor service.
     *
     * @return - executor service.
     */
    private ExecutorService createExecutorService(int threadsCount) {
        return packageHandlerService.taskExecutorSupplier().createCustomTaskExecutor(threadsCount);
    }

    /**
     * This is an async method and returns an instance of a future that is being executed in the background.
     * The goal of this future is to recalculate pypi simple index. Each remote repoKey can have only one
     * active and running future that is recalculating it's simple index. If there is already a future
     * running for {@param repoKey} argument this future will be returned, otherwise the method will create
     * a new future to recalculate simple index for the provided {@param repoKey} and return it.
     *
     * @param repoKey                - The repoKey in Artifactory to handle logic for.
     * @param getRepoIndexInternal   - pypi simple index calculation lambda.
     * @return  instance of a future that is being executed in the background.
     */
    @NonNull
    public Future<PypiSimpleIndex> calculate(@NonNull String repoKey, @NonNull Function<String, PypiSimpleIndex> getRepoIndexInternal) {
        log.debug("request to calculate pypi simple index for a repoKey {} received", repoKey);
        // computeIfAbsent makes the check-and-insert atomic per key, so concurrent callers for one
        // repo share a single future. Exceptions from the lambda are logged and turned into a null
        // result, so Future.get returns null instead of throwing ExecutionException for them.
        return executingFutures.computeIfAbsent(repoKey, s -> {
            return executor.submit(() -> {
                try {
                    log.debug("Future to calculate pypi simple index for a repoKey {} created", repoKey);
                    return getRepoIndexInternal.apply(repoKey);
                } catch (Exception e) {
                    log.debug("Error occurred during getPropsFromIndex", e);
                    log.warn("Error occurred during getPropsFromIndex {}", e.getMessage());
                    return null;
                } finally {
                    log.debug("Future to calculate pypi simple index for a repoKey {} executed and removed", repoKey);
                    // Once the entry is removed, the next calculate for this key submits a new
                    // task, while callers holding the finished future still read its result.
                    executingFutures.remove(repoKey);
                }
            });
        });
    }
}
