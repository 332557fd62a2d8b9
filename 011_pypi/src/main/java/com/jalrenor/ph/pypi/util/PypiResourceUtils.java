/*
 * Builds the HTTP responses for package endpoints: a 302 redirect that adds a trailing slash,
 * honouring two base-URL override headers in turn, and the handling of multipart upload forms. A
 * caller feeds each form part to addFormField to fill one PypiFormRequest builder, builds the
 * request, then passes it to handlePypiFormRequest. That method hands uploads to the repository
 * and answers every other action with a bad-request response.
 */
package com.jalrenor.ph.pypi.util;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.resource.PypiFormRequest;
import com.jalrenor.ph.util.PathUtils;

import java.io.InputStream;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

@Slf4j
@UtilityClass
public class PypiResourceUtils {
    public static final String JFROG_OVERRIDE_BASE_URL = "X-JFrog-Override-Base-Url";
    public static final String ARTIFACTORY_OVERRIDE_BASE_URL = "X-Artifactory-Override-Base-Url";

    /**
     * The first override header with a non-blank value wins, and the second is read only when the
     * first is blank or absent. The first header's value is followed by a fixed prefix ending in
     * /api, the second's by /api alone, and then the path info; PathUtils.addTrailingSlash is
     * applied to that whole string.
     */
    public static Response sendRedirectWithTrailingSlash(HttpServletRequest httpRequest) {
        String pathInfo = httpRequest.getPathInfo();
        String headerValue = httpRequest.getHeader(JFROG_OVERRIDE_BASE_URL);
        if (StringUtils.isNotBlank(headerValue)) {
            return Response.status(Response.Status.FOUND)
                    .location(URI.create(PathUtils.addTrailingSlash(headerValue + "/artifactory/api" + pathInfo)))
                    .build();
        }

        headerValue = httpRequest.getHeader(ARTIFACTORY_OVERRIDE_BASE_URL);
        if (StringUtils.isNotBlank(headerValue)) {
            return Response.status(Response.Status.FOUND)
                    .location(URI.create(PathUtils.addTrailingSlash(headerValue + "/api" + pathInfo)))
                    .build();
        }

        // With neither header set, the location is relative and the slash step runs on the path
        // info alone, before the fixed prefix is put in front.
        return Response.status(Response.Status.FOUND)
                .location(URI.create("/artifactory/api" + PathUtils.addTrailingSlash(pathInfo)))
                .build();
    }

    /**
     * Maps one multipart part onto the builder setter matching its exact name. Any other name
     * throws IllegalArgumentException, so a form with an unexpected field fails rather than having
     * that field skipped.
     */
    public static void addFormField(@NonNull FormDataBodyPart field, @NonNull PypiFormRequest.PypiFormRequestBuilder builder) {
        switch (field.getName()) {
            case "comment":
                builder.comment(field.getValue());
                break;
            case "filetype":
                builder.fileType(field.getValue());
                break;
            case "protocol_version":
                builder.protocolVersion(field.getValue());
                break;
            // The content part is the only one read as a stream, and it also supplies the filename
            // from its Content-Disposition header.
            case "content":
                builder.fileContent(field.getValueAs(InputStream.class));
                builder.filename(field.getContentDisposition().getFileName());
                break;
            case ":action":
                builder.action(field.getValue());
                break;
            case "md5_digest":
                builder.md5Digest(field.getValue());
                break;
            default:
                throw new IllegalArgumentException ("Unknown field name: " + field.getName());
        }
    }

    public static Response handlePypiFormRequest(String repoKey, PypiFormRequest pypiFormRequest, PypiRepository pypiRepository, HttpServletRequest httpRequest) throws PackageException {
        log.debug("Handling post request: {}", pypiFormRequest);
        // A null action skips the switch and, like any action other than UPLOAD, ends in a 400
        // response whose text quotes the action, for example unknown action 'null'.
        if (pypiFormRequest.getAction() != null) switch (pypiFormRequest.getAction()) {
            case UPLOAD:
                log.debug("Handling file_upload action");
                return pypiRepository.upload(repoKey, pypiFormRequest, httpRequest);
        }

        return Response.status(Response.Status.BAD_REQUEST).entity("unknown action '" + pypiFormRequest.getAction() + "'").build();
    }
}
