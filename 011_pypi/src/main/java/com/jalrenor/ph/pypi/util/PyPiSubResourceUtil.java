/*
 * Builds 302 Found responses that redirect a PyPI API path to a trailing-slash form of it, taking
 * the base URL from one of two override request headers or falling back to a relative
 * /artifactory/api location.
 */
package com.jalrenor.ph.pypi.util;

import com.jalrenor.ph.util.PathUtils;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public final class PyPiSubResourceUtil {
    public static final String JFROG_OVERRIDE_BASE_URL = "X-JFrog-Override-Base-Url";
    public static final String ARTIFACTORY_OVERRIDE_BASE_URL = "X-Artifactory-Override-Base-Url";

    public static Response sendRedirectWithTrailingSlash(String pathInfo, HttpServletRequest httpRequest) {
        String baseUrl = httpRequest.getHeader(JFROG_OVERRIDE_BASE_URL);
        if (StringUtils.isNotBlank(baseUrl)) {
            return Response.status(Response.Status.FOUND)
                    .location(URI.create(PathUtils.addTrailingSlash(baseUrl + "/artifactory/api" + pathInfo)))
                    .build();
        }  else {
            // Unlike the JFrog case, only /api is inserted between this base and pathInfo.
            baseUrl = httpRequest.getHeader(ARTIFACTORY_OVERRIDE_BASE_URL);
            if (StringUtils.isNotBlank(baseUrl)) {
                return Response.status(Response.Status.FOUND)
                        .location(URI.create(PathUtils.addTrailingSlash(baseUrl + "/api" + pathInfo))).build();
            }
            // With neither header set the location is relative, and addTrailingSlash is applied to
            // pathInfo alone.
            return Response.status(Response.Status.FOUND)
                    .location(URI.create("/artifactory/api" + PathUtils.addTrailingSlash(pathInfo)))
                    .build();
        }
    }

    /**
     * Throwing also stops instantiation through reflection.
     */
    private PyPiSubResourceUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
