package com.jalrenor.ph.acl.service;

/**
 * Runs the package handlers' scheduled jobs by name. Implemented by the package handlers.
 */
public interface PackageJobController {

    void run(String jobName);
}
