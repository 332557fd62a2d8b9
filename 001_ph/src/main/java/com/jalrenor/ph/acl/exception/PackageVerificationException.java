/*
 * Checked 400 failure whose message is both public and internal reason.
 */
package com.jalrenor.ph.acl.exception;

public class PackageVerificationException extends PackageException {
    public PackageVerificationException(String message) {
        super(400, message, message);
    }
}
