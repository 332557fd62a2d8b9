/*
 * Checked failure whose caller picks the status and gives separate public and internal reasons.
 */
package com.jalrenor.ph.acl.exception;

public class PackageMoveException extends PackageException {
    public PackageMoveException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
