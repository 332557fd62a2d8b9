/*
 * Forwards each analytics event (download, upload, token creation, upload and download tracking,
 * and custom metrics) to the injected PackageAnalyticsService with the same arguments. It adds no
 * filtering, defaults or error handling of its own.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.service.PackageAnalyticsService;

import java.util.Map;

import org.talleto.common.repo.PackageType;

public class PackageHandlerAnalyticsServiceImpl implements PackageHandlerAnalyticsService {

    /**
     * The only state this class holds; every method calls it, so it must be non-null for any call
     * to work.
     */
    private final PackageAnalyticsService packageAnalyticsService;

    public PackageHandlerAnalyticsServiceImpl(PackageAnalyticsService packageAnalyticsService) {
        this.packageAnalyticsService = packageAnalyticsService;
    }

    @Override
    public void onSuccessfulPackageDownload(PackageType packageType, String repoKey, String packageName, String version) {
        packageAnalyticsService.onSuccessfulPackageDownload(packageType, repoKey, packageName, version);
    }

    @Override
    public void onSuccessfulPackageUpload(PackageType packageType, String repoKey, String packageName, String version) {
        packageAnalyticsService.onSuccessfulPackageUpload(packageType, repoKey, packageName, version);
    }

    @Override
    public void userCreatedToken(PackageType packageType, String userName) {
        packageAnalyticsService.userCreatedToken(packageType, userName);
    }

    @Override
    public void trackSuccessfulPackageUpload(PackageType packageType) {
        packageAnalyticsService.trackSuccessfulPackageUpload(packageType);
    }

    @Override
    public void trackSuccessfulPackageDownload(PackageType packageType) {
        packageAnalyticsService.trackSuccessfulPackageDownload(packageType);
    }

    /**
     * Only this method declares PackageException, so a delegate failure reaches the caller as a
     * checked exception. The other methods pass on only whatever unchecked exceptions the delegate
     * raises.
     */
    @Override
    public void logMetric(Map<String, String> labels, String metricName, long metricValue) throws PackageException {
        packageAnalyticsService.logMetric(labels, metricName, metricValue);
    }
}
