package com.jalrenor.ph.repository;

/**
 * A virtual repository handler; scoped tokens for it cover all of its sub-repositories.
 */
public interface PackageVirtualRepository extends PackageRepository {
}
