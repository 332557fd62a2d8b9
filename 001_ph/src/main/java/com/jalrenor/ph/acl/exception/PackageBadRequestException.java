/*
 * Checked 400 failure; the one-argument form uses the message as both public and internal reason.
 */
package com.jalrenor.ph.acl.exception;

public class PackageBadRequestException extends PackageException {
    public PackageBadRequestException(String message) {
        this(message, message);
    }

    public PackageBadRequestException(String publicReason, String internalReason) {
        super(400, publicReason, internalReason);
    }
}
