/*
 * Adoption tracking is a no-op; trackAdoption ignores its arguments and returns.
 */
package com.jalrenor.ph.service;

public class PackageHandlerFeatureAdoptionServiceImpl implements PackageHandlerFeatureAdoptionService {
    @Override public void trackAdoption(String feature, String action, boolean success) {

    }
}
