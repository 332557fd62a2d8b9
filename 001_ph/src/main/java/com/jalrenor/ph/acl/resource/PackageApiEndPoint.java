package com.jalrenor.ph.acl.resource;

import com.jalrenor.ph.acl.exception.PackageException;

import javax.ws.rs.core.Response;

/** One API operation of a package type, run by the host with the parameters of the request. */
public interface PackageApiEndPoint {
    Response executeEndpoint(Object... endPointParams) throws PackageException;
}
