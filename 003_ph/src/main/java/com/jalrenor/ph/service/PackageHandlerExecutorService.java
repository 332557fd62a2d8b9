package com.jalrenor.ph.service;

import org.springframework.core.task.support.ExecutorServiceAdapter;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * An ExecutorService over the shared task executor; shutting it down leaves the shared pool running.
 */
public class PackageHandlerExecutorService extends ExecutorServiceAdapter {

    public PackageHandlerExecutorService(ConcurrentTaskExecutor taskExecutor) {
        super(taskExecutor);
    }

    public PackageHandlerExecutorService(PackageHandlerTaskExecutorSupplier taskExecutorSupplier) {
        this(taskExecutorSupplier.getDefaultTaskExecutor());
    }
}
