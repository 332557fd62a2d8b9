/*
 * Status-range tests for plain codes and JAX-RS responses, a HEAD-method check, a quiet response
 * close and a pass-through to URIUtils for query encoding.
 */
package com.jalrenor.ph.util;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.Response;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * HTTP status and request helpers.
 */
@Slf4j
@UtilityClass
public final class HttpUtils {

    public static boolean isSuccessfulResponseCode(int status) {
        return status >= 200 && status < 300;
    }

    /**
     * Includes 3xx: 304 passes, 400 does not.
     */
    public static boolean isInSuccessOrRedirectResponseCodeRange(int status) {
        return status >= 200 && status < 400;
    }

    /**
     * A null response counts as outside the range instead of throwing.
     */
    public static boolean isInSuccessOrRedirectResponseCodeRange(Response response) {
        return response != null && isInSuccessOrRedirectResponseCodeRange(response.getStatus());
    }

    /**
     * 200 or 302 only.
     */
    public static boolean isResponseOkOrRedirectedMovedTemporarilyCode(Response response) {
        return response != null && (response.getStatus() == Response.Status.OK.getStatusCode()
                || response.getStatus() == Response.Status.FOUND.getStatusCode());
    }

    /**
     * Any code of 400 or more counts, so 5xx is an error too.
     */
    public static boolean isErrorResponseCode(int status) {
        return status >= 400;
    }

    /**
     * Case-insensitive, so "head" matches; a null method gives false.
     */
    public static boolean isHeadRequest(String httpMethod) {
        return HttpMethod.HEAD.equalsIgnoreCase(httpMethod);
    }

    public static void closeResponseQuietly(Response response) {
        if (response == null) {
            return;
        }
        // Any exception from close is logged at debug and swallowed, so a failing close in cleanup
        // code does not replace an exception already being thrown.
        try {
            response.close();
        } catch (Exception e) {
            log.debug("Failed to close response", e);
        }
    }

    public static String encodeQuery(String url) {
        return URIUtils.encodeQuery(url);
    }
}
