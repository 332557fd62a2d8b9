package com.jalrenor.ph.acl.exception;

/** The requested package or version is blocked by a curation policy. */
public class PackageBlockedByCurationException extends PackageCurationException {
    public PackageBlockedByCurationException(String errorMessage) {
        super(403, errorMessage, errorMessage);
    }
}
