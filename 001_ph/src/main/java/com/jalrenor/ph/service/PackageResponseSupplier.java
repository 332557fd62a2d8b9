/*
 * Defers building a JAX-RS Response until get is called; get may throw PackageException.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;

import javax.ws.rs.core.Response;

@FunctionalInterface
public interface PackageResponseSupplier {

    Response get() throws PackageException;
}
