package com.jalrenor.ph.acl.listener.repository;

import com.jalrenor.ph.acl.exception.PackageException;

/**
 * Repository-wide events the host reports to the package handlers.
 */
public interface PackageRepositoryEventListener {

    void handleEvent(PackageRepositoryEventContext eventContext) throws PackageException;
}
