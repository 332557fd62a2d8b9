package com.jalrenor.ph.repository;

/**
 * A virtual repository handler; scoped tokens for it cover all of its sub-repositories. T is the
 * metadata row type its virtual resolution works with.
 */
public interface PackageVirtualRepository<T> extends PackageRepository {
}
