package com.jalrenor.ph.service;

/**
 * Service for tracking feature adoption in package handlers.
 */
public interface PackageHandlerFeatureAdoptionService {

    /**
     * Track adoption of a feature
     *
     * @param packageType The package type
     * @param feature     Feature name
     * @param adopted     Adoption flag for the feature
     */
    void trackAdoption(String packageType, String feature, boolean adopted);
}
