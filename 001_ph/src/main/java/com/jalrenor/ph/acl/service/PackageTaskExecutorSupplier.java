package com.jalrenor.ph.acl.service;

import java.util.concurrent.ExecutorService;

import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * The host's thread pools. Implemented by the host.
 */
public interface PackageTaskExecutorSupplier {

    ConcurrentTaskExecutor getDefaultTaskExecutor();

    ExecutorService createCustomTaskExecutor(int maxThreads);
}
