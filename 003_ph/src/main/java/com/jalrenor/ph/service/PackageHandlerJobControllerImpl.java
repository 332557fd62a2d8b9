/*
 * Runs a job by name: the name is looked up as a bean, the bean is obtained with
 * packageHandlerService as a creation argument and cast to Runnable, and it runs synchronously on
 * the caller's thread. Unknown names, lookup failures and non-Runnable beans are logged and
 * ignored.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.service.PackageJobController;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

/**
 * Begin the provided package handler job.
 * 
 */
@Slf4j
public class PackageHandlerJobControllerImpl implements PackageJobController {

    private final PackageHandlerService packageHandlerService;
    private final BeanFactory beanFactory;

    public PackageHandlerJobControllerImpl(PackageHandlerService packageHandlerService, BeanFactory beanFactory) {
        this.packageHandlerService = packageHandlerService;
        this.beanFactory = beanFactory;
    }

    @Override
    public void run(String jobName) {
        // The containsBean check means an unknown name only logs an error instead of throwing.
        if (beanFactory.containsBean(jobName)) {
            Runnable job;
            try {
                // With Spring's getBean(name, args), packageHandlerService is used as a
                // constructor or factory argument whenever a new instance is created.
                job = (Runnable) beanFactory.getBean(jobName, packageHandlerService);
            } catch (ClassCastException | BeansException ignore) {
                // The caught exception itself is not logged, only the job name.
                log.error("Failed to run package handler job '{}'", jobName);
                return;
            }
            log.debug("Starting package handler job '{}'", jobName);
            // Any exception thrown by the job propagates to the caller, and the "Finished" line is
            // then not logged.
            job.run();
            log.debug("Finished package handler job '{}'", jobName);
        } else {
            log.error("Failed to find package handler job '{}'", jobName);
        }
    }
}
