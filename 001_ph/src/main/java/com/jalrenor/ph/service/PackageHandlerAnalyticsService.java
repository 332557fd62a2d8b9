package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;

import java.util.Map;

import org.talleto.common.repo.PackageType;

/**
 * Allows the package-handler logic to send metrics and usage events.
 */
public interface PackageHandlerAnalyticsService {

    /**
     * Sends a server log metric to the configured metrics service
     * @param metricLabels - The labels of the metric
     * @param metricName - The name of the metric
     * @param value - the value to send
     * @throws PackageException if the metric could not be sent
     */
    default void logMetric(Map<String, String> metricLabels, String metricName, long value) throws PackageException {
        // default do nothing
    }

    /**
     * Tracks that a package was downloaded
     * @param packageType - The package type that was downloaded
     */
    default void trackSuccessfulPackageDownload(PackageType packageType) {
        // default do nothing
    }

    /**
     * Tracks that a package was uploaded successfully
     * @param packageType - The package type that was uploaded
     */
    default void trackSuccessfulPackageUpload(PackageType packageType) {
        // default do nothing
    }

    /**
     * Tracks that a new token was created for a user
     *
     * @param packageType - The package type of the token
     * @param userName - The user for whom the token was created
     */
    default void userCreatedToken(PackageType packageType, String userName) {
        // default do nothing
    }

    /**
     * Reports that a package was successfully uploaded
     * @param packageType - The package type
     * @param repoKey - The repository key of the package
     * @param artifactName - The package name
     * @param version - The package version
     */
    default void onSuccessfulPackageUpload(PackageType packageType, String repoKey, String artifactName, String version) {
        // default do nothing
    }

    /**
     * Reports that a package was successfully downloaded
     * @param packageType - The package type
     * @param repoKey - The repository key of the package
     * @param artifactName - The package name
     * @param version - The package version
     */
    default void onSuccessfulPackageDownload(PackageType packageType, String repoKey, String artifactName, String version) {
        // default do nothing
    }
}
