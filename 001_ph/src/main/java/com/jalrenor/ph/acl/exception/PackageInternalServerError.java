package com.jalrenor.ph.acl.exception;

/** A checked 500 failure (a PackageException, not a java.lang.Error). */
public class PackageInternalServerError extends PackageException {
    public PackageInternalServerError(String message) {
        super(500, message, message);
    }

    public PackageInternalServerError(String message, Throwable cause) {
        super(500, message, message, cause);
    }
}
