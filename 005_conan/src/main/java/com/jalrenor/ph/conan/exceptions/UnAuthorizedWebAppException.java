/*
 * Exception which, when thrown from a JAX-RS resource, yields a 401 response with a
 * WWW-Authenticate header requesting Basic authentication in a fixed realm.
 */
package com.jalrenor.ph.conan.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class UnAuthorizedWebAppException extends WebApplicationException {

  private static final String AUTH_HEADER_NAME = "WWW-Authenticate";
  private static final String AUTH_HEADER_VALUE = "Basic realm=\"Artifactory Realm\"";


  public UnAuthorizedWebAppException() {
    super(Response.status(Response.Status.UNAUTHORIZED).header(AUTH_HEADER_NAME, AUTH_HEADER_VALUE).build());
  }
}
