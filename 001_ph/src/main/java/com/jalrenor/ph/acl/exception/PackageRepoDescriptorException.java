package com.jalrenor.ph.acl.exception;

/** A repository descriptor (its configuration) could not be read. */
public class PackageRepoDescriptorException extends PackageException {
    public PackageRepoDescriptorException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
