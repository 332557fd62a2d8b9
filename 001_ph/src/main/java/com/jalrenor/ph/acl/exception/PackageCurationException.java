/*
 * Checked failure whose caller picks the status; both reasons pass straight through.
 */
package com.jalrenor.ph.acl.exception;

public class PackageCurationException extends PackageException {
    public PackageCurationException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
