package com.jalrenor.ph.acl.exception;

import lombok.Getter;

import java.util.Map;

/**
 * Checked failure of a handler call, answered by the host with {@code status}. The public reason goes to the
 * client and is the exception message; the internal reason is for the logs.
 */
@Getter
public class PackageException extends Exception {
    private final int status;
    private final String publicReason;
    private final String internalReason;
    /** Extra response headers to send with the error; may be null. */
    private final Map<String, String> additionalHeaders;

    public PackageException(int status, String publicReason, String internalReason) {
        this(status, publicReason, internalReason, null, null);
    }

    public PackageException(int status, String publicReason, String internalReason, Throwable cause) {
        this(status, publicReason, internalReason, cause, null);
    }

    public PackageException(int status, String publicReason, String internalReason, Map<String, String> additionalHeaders) {
        this(status, publicReason, internalReason, null, additionalHeaders);
    }

    private PackageException(int status, String publicReason, String internalReason, Throwable cause,
            Map<String, String> additionalHeaders) {
        super(publicReason);
        if (cause != null) {
            initCause(cause);
        }
        this.status = status;
        this.publicReason = publicReason;
        this.internalReason = internalReason;
        this.additionalHeaders = additionalHeaders;
    }
}
