/*
 * Local repository contract: repository operations plus local artifact lifecycle event hooks.
 */
package com.jalrenor.ph.repository;

public interface PackageLocalRepository extends PackageRepository, PackageLocalRepositoryEventListener {
}
