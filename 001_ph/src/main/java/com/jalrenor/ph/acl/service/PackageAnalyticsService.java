/*
 * Reports download, upload and token events to the host. Some calls carry the package name and
 * version, and others only the package type.
 */
package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;

import java.util.Map;

import org.talleto.common.repo.PackageType;

/**
 * Usage statistics and metrics of the host. Implemented by the host.
 */
public interface PackageAnalyticsService {

    void onSuccessfulPackageDownload(PackageType packageType, String repoKey, String packageName, String version);

    void onSuccessfulPackageUpload(PackageType packageType, String repoKey, String packageName, String version);

    void userCreatedToken(PackageType packageType, String userName);

    void trackSuccessfulPackageUpload(PackageType packageType);

    void trackSuccessfulPackageDownload(PackageType packageType);

    /**
     * The only call here that declares a checked PackageException, so callers must handle its
     * failure.
     */
    void logMetric(Map<String, String> labels, String metricName, long metricValue) throws PackageException;
}
