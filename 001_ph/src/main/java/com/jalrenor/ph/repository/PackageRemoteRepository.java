/*
 * Remote repository contract: repository operations plus remote download and HTTP request hooks.
 */
package com.jalrenor.ph.repository;

public interface PackageRemoteRepository extends PackageRepository, PackageRemoteRepositoryEventListener {
}
