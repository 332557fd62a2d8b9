/*
 * A test helper that runs a call expected to throw PackageException and checks the HTTP status
 * that exception carries.
 */
package com.jalrenor.ph.pypi;

import com.jalrenor.ph.acl.exception.PackageException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

final class PackageExceptionAssert {
    private PackageExceptionAssert() {
    }

    interface Call {
        Object call() throws Exception;
    }

    /**
     * Fails if the call returns normally or throws another type. Call returns Object, so getters
     * fit as lambdas.
     */
    static void assertStatus(int status, Call call) {
        assertEquals(status, assertThrows(PackageException.class, call::call).getStatus());
    }
}
