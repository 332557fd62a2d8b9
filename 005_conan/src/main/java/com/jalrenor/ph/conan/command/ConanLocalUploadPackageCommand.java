/*
 * Handles one Conan upload request. It rejects a path containing a space with 400 and a caller
 * without write permission on the repo path with 403. Otherwise it builds an upload context from
 * the request body, properties from "artifact_property_" headers and URI matrix parameters, and
 * the first value of each request header, and hands it to the upload service. The upload service's
 * status is then mapped: any 2xx or 3xx becomes 201, a 404 during checksum deploy passes through
 * unchanged, and other statuses are copied with their entity. A PackageException keeps its own
 * status, and any other exception becomes 500. The constructor takes the upload and security
 * services from the handler service once, and keeps the per-request servlet request and headers.
 */
package com.jalrenor.ph.conan.command;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.URIUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConanLocalUploadPackageCommand {

  private final PackageHandlerUploadService uploadService;
  private final PackageHandlerSecurityService securityService;
  private final HttpServletRequest httpServletRequest;
  private final HttpHeaders headers;

  public ConanLocalUploadPackageCommand(PackageHandlerService packageHandlerService, HttpServletRequest request, HttpHeaders headers) {
    this.uploadService = packageHandlerService.uploadService();
    this.securityService = packageHandlerService.securityService();
    this.httpServletRequest = request;
    this.headers = headers;
  }

  /**
   * The path check runs before the permission check, so a path with a space gets 400 even when the
   * caller also lacks write access.
   */
  public Response upload(@NonNull String repoKey, @NonNull String path, @NonNull InputStream content) throws PackageException {
    if (isInvalidPath(path)) {
      return Response.status(Response.Status.BAD_REQUEST).entity("Path is invalid: " + path).build();
    }
    if (!securityService.canWrite(repoKey, path)) {
      return Response.status(Response.Status.FORBIDDEN).entity("Forbidden!").build();
    }
    boolean checksumDeploy = isChecksumDeploy();
    try {
      final MultivaluedMap<String, String> requestHeadersMap = headers.getRequestHeaders();
      // LinkedHashMultimap keeps insertion order and drops a repeated name/value pair, so a
      // property set both by header and by matrix parameter appears once; different values under
      // one name are all kept.
      SetMultimap<String, String> headerProperties = LinkedHashMultimap.create();
      headerProperties.putAll(getPropertiesFromHeaders());
      final String requestURI = httpServletRequest.getRequestURI();
      headerProperties.putAll(URIUtils.getMatrixParamProperties(requestURI));
      PackageUploadContextImpl uploadContext = new PackageUploadContextImpl(repoKey, path)
              .setContent(content)
              .setAttributes(headerProperties);
      // Only the first value of each header name is forwarded, so later values of a repeated
      // header are dropped here.
      uploadContext.addRequestHeaders(Maps.toMap(requestHeadersMap.keySet(), requestHeadersMap::getFirst));
      Response uploadResponse = uploadService.upload(uploadContext);
      if (isSuccessful(uploadResponse.getStatus())) {
        return Response.status(Response.Status.CREATED).build();
      } else if (checksumDeploy && uploadResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
        log.debug("Upload request with checksum deploy for {}:{} responded with 404", repoKey, path);
        return uploadResponse;
      }
      log.debug("Error while uploading {}:{} Response: {}", repoKey, path, uploadResponse.getStatus());
      return Response.status(uploadResponse.getStatus()).entity(uploadResponse.getEntity()).build();
    } catch (PackageException e) {
      log.warn("Failed while uploading {}:{}. {}", repoKey, path, e.getMessage());
      return Response.status(e.getStatus()).entity(e.getMessage()).build();
    } catch (Exception e) {
      log.warn("Failed while uploading {}:{}. {}", repoKey, path, e.getMessage());
      return Response.serverError().entity(e.getMessage()).build();
    }
  }

  /**
   * Each header named "artifact_property_<name>" becomes property <name>, with its first value
   * split on ';'. For example, "artifact_property_os: Linux;Windows" gives os → {Linux, Windows}.
   * The prefix match is case-sensitive.
   */
  private SetMultimap<String, String> getPropertiesFromHeaders() {
    SetMultimap<String, String> props = LinkedHashMultimap.create();
    MultivaluedMap<String, String> requestHeadersMap = headers.getRequestHeaders();
    // This local map shadows the headers field for the rest of the method.
    Map<String, String> headers = Maps.toMap(requestHeadersMap.keySet(), requestHeadersMap::getFirst);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      if (entry.getKey().startsWith("artifact_property_")) {
        String name = entry.getKey().substring("artifact_property_".length());
        // String.split drops trailing empty strings, so "a;b;" yields two values. An empty string
        // between separators, as in "a;;b", is kept as a value.
        String[] values = entry.getValue().split(";");
        props.putAll(name, Arrays.asList(values));
      }
    }

    return props;
  }

  private boolean isChecksumDeploy() {
    // A missing header gives a null list, which the Optional turns into false. The match against
    // "true" ignores case.
    List<String> values = this.headers.getRequestHeader("X-Checksum-Deploy");
    // True if any one of the header values is 'true'
    return Optional.ofNullable(values)
            .map(Collection::stream)
            .flatMap(s -> s.filter("true"::equalsIgnoreCase).findFirst())
            .isPresent();
  }

  private boolean isSuccessful(int status) {
    // The range is 200 inclusive to 400 exclusive, so 201 and 302 count as success while 199 and
    // 400 do not.
    return Response.Status.OK.getStatusCode() <= status
            && status < Response.Status.BAD_REQUEST.getStatusCode();
  }

  private boolean isInvalidPath(@NonNull String path) {
    // Only the plain space character is rejected; tabs and other whitespace pass.
    return path.contains(" ");
  }
}
