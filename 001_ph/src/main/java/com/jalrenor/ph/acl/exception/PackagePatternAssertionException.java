package com.jalrenor.ph.acl.exception;

/** A requested path is rejected by the repository include/exclude patterns. */
public class PackagePatternAssertionException extends PackageException {
    public PackagePatternAssertionException(String message) {
        super(403, message, message);
    }
}
