/*
 * Checked 404 failure whose message is both public and internal reason.
 */
package com.jalrenor.ph.acl.exception;

public class PackageRepoNotFoundException extends PackageException {
    public PackageRepoNotFoundException(String message) {
        super(404, message, message);
    }
}
