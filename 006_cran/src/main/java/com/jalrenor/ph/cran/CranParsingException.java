/*
 * Unchecked exception for CRAN parsing failures, carrying a message and optionally the underlying
 * cause.
 */
package com.jalrenor.ph.cran;

public class CranParsingException extends RuntimeException {
    public CranParsingException(String message, Throwable cause) {
        super(message, cause);
    }
    public CranParsingException(String message) {
        super(message);
    }
}
