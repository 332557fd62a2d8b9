/*
 * Subtype of PackageException that passes its status, public reason and internal reason straight
 * to the parent constructor.
 */
package com.jalrenor.ph.index.storage;

import com.jalrenor.ph.acl.exception.PackageException;

public class PackageStreamException extends PackageException {
    public PackageStreamException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
