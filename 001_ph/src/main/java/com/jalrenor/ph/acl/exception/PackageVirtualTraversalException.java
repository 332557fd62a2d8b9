/*
 * Wraps a failure, either copied from another PackageException or built from an explicit status,
 * reasons and cause.
 */
package com.jalrenor.ph.acl.exception;

public class PackageVirtualTraversalException extends PackageException {
    /** Keeps the cause's status, reasons and additional headers. */
    public PackageVirtualTraversalException(PackageException cause) {
        super(cause.getStatus(), cause.getPublicReason(), cause.getInternalReason(), cause.getAdditionalHeaders());
        // The header-taking super constructor sets no cause, so the single initCause that
        // Throwable allows is still free here.
        initCause(cause);
    }

    public PackageVirtualTraversalException(int status, String publicReason, String internalReason, Throwable cause) {
        super(status, publicReason, internalReason, cause);
    }
}
