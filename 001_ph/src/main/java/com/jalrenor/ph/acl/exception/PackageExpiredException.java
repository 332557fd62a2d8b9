package com.jalrenor.ph.acl.exception;

/** A cached item exists but has expired; kept apart from {@link PackageNotFoundException}. */
public class PackageExpiredException extends PackageException {
    public PackageExpiredException(String message) {
        super(404, message, message);
    }
}
