/*
 * Passes executor requests to a PackageTaskExecutorSupplier without adding logic of its own. It
 * returns the delegate's default ConcurrentTaskExecutor, and it forwards maxThreads unchanged when
 * a custom ExecutorService is requested.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.service.PackageTaskExecutorSupplier;

import java.util.concurrent.ExecutorService;

import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

public class PackageHandlerTaskExecutorSupplierImpl implements PackageHandlerTaskExecutorSupplier {
    private final PackageTaskExecutorSupplier packageTaskExecutorSupplier;

    public PackageHandlerTaskExecutorSupplierImpl(PackageTaskExecutorSupplier packageTaskExecutorSupplier) {
        this.packageTaskExecutorSupplier = packageTaskExecutorSupplier;
    }

    @Override
    public ConcurrentTaskExecutor getDefaultTaskExecutor() {
        return packageTaskExecutorSupplier.getDefaultTaskExecutor();
    }

    /**
     * No range check is made on maxThreads here, and the returned ExecutorService comes straight
     * from the delegate.
     */
    @Override
    public ExecutorService createCustomTaskExecutor(int maxThreads) {
        return packageTaskExecutorSupplier.createCustomTaskExecutor(maxThreads);
    }
}
