/*
 * Builds the fixed JAX-RS responses of the Go handler: a 400 with a JSON error body, a 404 with a
 * JSON not-found body, and a 200 holding a go.mod with only its module line.
 */
package com.jalrenor.ph.go.utils;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.experimental.UtilityClass;

@UtilityClass
public class GoResponseUtil {

    /**
     * Open JSON fragment; the caller appends the reason text, the closing quote and the closing
     * brace.
     */
    private static final String ERROR_BAD_REQUEST = "{\"error\": \"bad request\", \"reason\": \"";
    public static Response deployErrorResponse() {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(ERROR_BAD_REQUEST + "Payload could not be retrieved from request\"}")
                .build();
    }

    public static Response notFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                .build();
    }

    /**
     * For example, projectName "example.com/foo" yields the body "module example.com/foo" followed
     * by a newline.
     */
    public static Response defaultGoModResponse(String projectName) {
        return Response.ok().entity("module " + projectName + "\n").build();
    }
}
