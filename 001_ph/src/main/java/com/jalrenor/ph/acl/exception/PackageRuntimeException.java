package com.jalrenor.ph.acl.exception;

import lombok.Getter;

/** Unchecked carrier of a PackageException's status and reasons, for calls that declare no checked exception. */
@Getter
public class PackageRuntimeException extends RuntimeException {
    private final int status;
    private final String publicReason;
    private final String internalReason;

    public PackageRuntimeException(int status, String publicReason, String internalReason, Throwable cause) {
        super(publicReason, cause);
        this.status = status;
        this.publicReason = publicReason;
        this.internalReason = internalReason;
    }
}
