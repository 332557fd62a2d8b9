/*
 * Checked 403 failure whose message is both public and internal reason.
 */
package com.jalrenor.ph.acl.exception;

public class PackageForbiddenException extends PackageException {
    public PackageForbiddenException(String message) {
        super(403, message, message);
    }
}
