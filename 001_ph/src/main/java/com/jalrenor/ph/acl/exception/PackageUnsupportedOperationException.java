/*
 * Checked 501 failure with a cause; the message is both public and internal reason.
 */
package com.jalrenor.ph.acl.exception;

public class PackageUnsupportedOperationException extends PackageException {
    public PackageUnsupportedOperationException(String message, Throwable cause) {
        super(501, message, message, cause);
    }
}
