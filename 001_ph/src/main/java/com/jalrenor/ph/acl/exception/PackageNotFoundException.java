/*
 * Checked 404 failure whose message is both public and internal reason; the no-argument form uses
 * "Not Found".
 */
package com.jalrenor.ph.acl.exception;

public class PackageNotFoundException extends PackageException {
    public PackageNotFoundException() {
        this("Not Found");
    }

    public PackageNotFoundException(String message) {
        super(404, message, message);
    }

    public PackageNotFoundException(String message, Throwable cause) {
        super(404, message, message, cause);
    }
}
