/*
 * Supplies a shared default Spring task executor and builds separate executor services with a
 * caller-chosen pool size.
 */
package com.jalrenor.ph.service;

import java.util.concurrent.ExecutorService;

import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

public interface PackageHandlerTaskExecutorSupplier {

    ConcurrentTaskExecutor getDefaultTaskExecutor();

    ExecutorService createCustomTaskExecutor(int poolSize);
}
