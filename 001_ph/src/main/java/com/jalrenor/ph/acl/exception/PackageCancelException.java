package com.jalrenor.ph.acl.exception;

/** Thrown by a before/after event hook to cancel the host operation (e.g. a deploy). */
public class PackageCancelException extends PackageException {
    public PackageCancelException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
