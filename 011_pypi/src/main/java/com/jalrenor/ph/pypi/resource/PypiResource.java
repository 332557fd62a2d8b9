/*
 * Serves a PyPI-style repository over JAX-RS: HTML simple indexes for the whole repository or for
 * one package, file downloads, multipart uploads and XML search requests. Most of these routes
 * also come in a variant with a user/scope prefix in the path. Scoped variants turn their user and
 * scope segments into a prefixed path or scope string and then reuse the unscoped code, so the
 * index, download and search logic each lives in one place. All work goes to the inherited
 * repository for the inherited repoKey, and the index routes first redirect any request path that
 * lacks a trailing slash. Successful downloads report the last path element to analytics, and
 * search failures fall back to a fixed XML-RPC fault document.
 */
package com.jalrenor.ph.pypi.resource;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageForbiddenException;
import com.jalrenor.ph.pypi.constant.PypiSystemProperties;
import com.jalrenor.ph.pypi.indexer.PypiMetadataParser;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.util.PypiResourceUtils;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.util.PathUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.common.repo.PackageType;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

import static com.jalrenor.ph.pypi.resource.PypiResourceConstants.NAME;
import static com.jalrenor.ph.pypi.resource.PypiResourceConstants.PACKAGES;
import static com.jalrenor.ph.pypi.resource.PypiResourceConstants.PATH;
import static com.jalrenor.ph.pypi.resource.PypiResourceConstants.SCOPE;
import static com.jalrenor.ph.pypi.resource.PypiResourceConstants.SIMPLE;
import static com.jalrenor.ph.pypi.resource.PypiResourceConstants.USER;
import static com.jalrenor.ph.pypi.resource.PypiResourceConstants.VERSION;

/**
 * Each instance is bound to one repository, repoKey and servlet request given at construction, and
 * the endpoint classes below extend it to call these methods directly.
 */
public class PypiResource extends PackageSubResource<PypiRepository> {

    /**
     * Body sent with status 403 by getRepoIndex when opening an index stream throws
     * PackageForbiddenException.
     */
    private static final String FORBIDDEN_JSON = "{\"error\":\"Forbidden\",\"reason\":\"User has insufficient permissions.\"}";
    /**
     * Built once when the class loads; createSearchResponse gets null here, so this is the
     * faultCode 1 "No results found for query" document, reused whenever a search body cannot be
     * read.
     */
    private static final Response ERROR_SEARCH_RESPONSE = createSearchResponse(null);
    /**
     * Supplies the system property that switches index streaming on or off and the analytics
     * service that receives download events.
     */
    private final PackageHandlerService packageHandlerService;

    public PypiResource(PypiRepository repository, String repoKey, HttpServletRequest request, PackageHandlerService packageHandlerService) {
        super(repository, repoKey, request);
        this.packageHandlerService = packageHandlerService;
    }

    /**
     * Answers the repository root with an empty 200 and logs each call.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        log.info("pypi repoInfo was called");
        return Response.ok().build();
    }

    @GET
    @Path(SIMPLE + "/{" + NAME + "}")
    @Produces(MediaType.TEXT_HTML)
    public Response getPackageIndex(@PathParam(NAME) String packageName) throws PackageException {
        // The check reads the live request path rather than packageName, so a scoped call through
        // getScopedPackageIndex is also redirected when its own URL lacks the slash.
        if (!request.getPathInfo().endsWith("/")) {
            return PypiResourceUtils.sendRedirectWithTrailingSlash(request);
        }

        PypiSimpleIndex index = repository.getPackageIndex(repoKey, packageName);

        // With streaming on, the index is sent as its input stream; otherwise it is rendered to a
        // whole string first.
        return Response.ok().
                entity(shouldStreamIndex() ? index.toInputStream() : index.toString())
                .type(MediaType.TEXT_HTML_TYPE)
                .build();
    }

    @GET
    @Path("{" + USER + "}/{" + SCOPE + "}/" + SIMPLE + "/{" + NAME + "}")
    @Produces(MediaType.TEXT_HTML)
    public Response getScopedPackageIndex(@PathParam(USER) String user, @PathParam(SCOPE) String scope,
                                          @PathParam(NAME) String packageName) throws PackageException {
        // PypiUtils.getScopedPath combines user, scope and name into one package path, so the same
        // redirect and streaming choice apply as for an unscoped index.
        return getPackageIndex(PypiUtils.getScopedPath(user, scope, packageName));
    }

    @GET
    @Path(SIMPLE + "/{" + NAME + "}/{" + VERSION + "}")
    @Produces(MediaType.TEXT_HTML)
    public Response getRelease(
            @PathParam(NAME) String packageName, @PathParam(VERSION) String releaseVersion) {
        // Every name and version gets a 404 with no body; no repository lookup is made.
        log.info("pypi getRelease was called");
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @GET
    @Path(SIMPLE)
    @Produces(MediaType.TEXT_HTML)
    public Response getRepoIndex() throws PackageException {
        // A null scope counts as unscoped in getRepoIndex because StringUtils.isBlank(null) is
        // true.
        return getRepoIndex(repoKey, null);
    }

    @GET
    @Path("{" + USER + "}/{" + SCOPE + "}/" + SIMPLE)
    @Produces(MediaType.TEXT_HTML)
    public Response scopedRepoIndex(@PathParam(USER) String user, @PathParam(SCOPE) String scope) throws PackageException {
        // The scope string is user and scope joined by "/", e.g. user "team" and scope "dev" give
        // "team/dev".
        return getRepoIndex(repoKey, String.join("/", user, scope));
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response handleMultipartForm(FormDataMultiPart multiPart) throws PackageException {
        HashMap<String, String> metadataFields = new HashMap<>();
        PypiFormRequest.PypiFormRequestBuilder builder = PypiFormRequest.builder();
        // getFields() is keyed by field name, so each name is visited once and only the part
        // getField returns is read for it; names in PypiFormRequest.FORM_REQUEST_FIELDS go into
        // the builder, all others into the metadata map.
        for (String fieldName : multiPart.getFields().keySet()) {
            if (PypiFormRequest.FORM_REQUEST_FIELDS.contains(fieldName)) {
                PypiResourceUtils.addFormField(multiPart.getField(fieldName), builder);
            } else {
                // getValue reads the part as a string, so metadata fields are treated as text.
                metadataFields.put(fieldName, multiPart.getField(fieldName).getValue());
            }
        }

        // Parsing waits until after the loop so that every non-form field is in the map before
        // PypiMetadataParser reads it.
        builder.metadata(new PypiMetadataParser().fromMap(metadataFields));

        // Handling of the built request, including what is stored and what status is returned, is
        // left to PypiResourceUtils.
        return PypiResourceUtils.handlePypiFormRequest(repoKey, builder.build(), repository, request);
    }

    @GET
    @Path("{" + USER + "}/{" + SCOPE + "}/" + PACKAGES + "/{" + PATH + ": .+}")
    public Response downloadScopedPackage(@PathParam(USER) String user,
                                          @PathParam(SCOPE) String scope,
                                          @PathParam(PATH) String path) throws PackageException {
        // The .+ pattern lets path span several segments; PypiUtils.getScopedPath adds user and
        // scope to it before the shared download step.
        return download(PypiUtils.getScopedPath(user, scope, path));
    }

    @GET
    @Path(PACKAGES + "/{" + PATH + ": .+}")
    public Response downloadPackage(@PathParam(PATH) String path) throws PackageException {
        return download(path);
    }

    private Response download(@NonNull String path) throws PackageException {
        // Every download route ends here: the repository builds the response, a successful status
        // then triggers an analytics event, and the response is returned unchanged either way.
        Response downloadResponse = repository.downloadPackage(repoKey, path, request);
        notifyOnSuccessfulDownloadIfNeeded(path, downloadResponse);
        return downloadResponse;
    }

    /**
     * Used by replication service to download artifacts
     */
    @GET
    @Path("{" + PATH + ": .+}")
    public Response downloadPackageForReplication(@PathParam(PATH) String path) throws PackageException {
        // Same work as downloadPackage, but mapped to a bare path with no packages prefix.
        return download(path);
    }

    /**
     * Used by replication service to download artifacts
     */
    @GET
    @Path("{" + PATH + "}/{" + NAME + "}")
    public Response downloadScopedPackageForReplication(@PathParam(PATH) String path,
                                                        @PathParam(NAME) String name) throws PackageException {
        // {path} has no regex, so it matches one segment; e.g. path "dir" and name "pkg.whl"
        // become "dir/pkg.whl".
        return download(String.join("/", path, name));
    }

    @POST
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleSearch(InputStream requestInput) throws PackageException {
        // User and scope are null here because only the scoped cases in callSearch read them.
        return callSearch(SearchFunction.PYPI_HANDLE_SEARCH, requestInput, null, null);
    }

    @POST
    @Path(SIMPLE)
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleSearchThroughSimple(InputStream requestInput) throws PackageException {
        // Falls into the same switch branch as handleSearch, so both give identical results.
        return callSearch(SearchFunction.PYPI_HANDLE_SEARCH_THROUGH_SIMPLE, requestInput,
                null, null);
    }

    @POST
    @Path("{" + USER + "}/{" + SCOPE + "}/")
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleScopedSearch(@PathParam(USER) String user,
                                       @PathParam(SCOPE) String scope,
                                       InputStream xmlStream) throws PackageException {
        // The scope reaches repository.scopedSearch as "user/scope".
        return callSearch(SearchFunction.PYPI_HANDLE_SCOPED_SEARCH, xmlStream,
                user, scope);
    }

    @POST
    @Path("{" + USER + "}/{" + SCOPE + "}/" + SIMPLE)
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleScopedSearchThroughSimple(@PathParam(USER) String user,
                                                    @PathParam(SCOPE) String scope,
                                                    InputStream xmlStream) throws PackageException {
        return callSearch(SearchFunction.PYPI_HANDLE_SCOPED_SEARCH_THROUGH_SIMPLE, xmlStream,
                user, scope);
    }

    /**
     * Names the four search routes; callSearch sends the two plain ones to repository.search and
     * the two scoped ones to repository.scopedSearch.
     */
    public enum SearchFunction {
        PYPI_HANDLE_SEARCH,
        PYPI_HANDLE_SEARCH_THROUGH_SIMPLE,
        PYPI_HANDLE_SCOPED_SEARCH,
        PYPI_HANDLE_SCOPED_SEARCH_THROUGH_SIMPLE
    }

    /**
     * Reads the whole body as UTF-8 and returns null on any failure, logging the message at error
     * level and the stack trace at debug level. An empty body yields "" rather than null and still
     * goes to the repository.
     */
    private String searchXmlStreamToString(InputStream xmlStream) {
        try {
            return IOUtils.toString(xmlStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Failed to read xml body for search request: {}", e.getMessage());
            log.debug("Failed to read xml body for search request: {}", e.getMessage(), e);
            return null;
        }
    }

    private Response callSearch(SearchFunction searchFunction,
                                InputStream xmlInputStream,
                                String user,
                                String scope) throws PackageException {
        String searchXmlStr = searchXmlStreamToString(xmlInputStream);
        // An unreadable body goes straight to the shared fault response, before any repository
        // call.
        if (searchXmlStr == null) {
            return ERROR_SEARCH_RESPONSE;
        }

        Response response;
        switch (searchFunction) {
            case PYPI_HANDLE_SEARCH:
            case PYPI_HANDLE_SEARCH_THROUGH_SIMPLE:
                response = createSearchResponse(repository.search(repoKey, searchXmlStr));
                break;
            case PYPI_HANDLE_SCOPED_SEARCH:
            case PYPI_HANDLE_SCOPED_SEARCH_THROUGH_SIMPLE:
                response = createSearchResponse(repository.scopedSearch(
                        repoKey, searchXmlStr, String.join("/", user, scope)));
                break;
            default:
                // Reached only if a SearchFunction constant is added without a case here, which
                // turns that into an error rather than a null response.
                throw new IncompatibleClassChangeError();
        }
        return response;
    }

    /**
     * Null results, from the repository or from an unreadable body, become an XML-RPC fault with
     * faultCode 1 and "No results found for query". Any non-null string, even an empty one, is
     * sent as it is, with status 200 and text/xml.
     */
    private static Response createSearchResponse(String searchResults) {
        return Response.ok(Optional.ofNullable(searchResults).orElse(
                "<methodResponse>\n" +
                        "    <fault>\n" +
                        "        <value>\n" +
                        "            <struct>\n" +
                        "                <member>\n" +
                        "                    <name>faultCode</name>\n" +
                        "                    <value>\n" +
                        "                        <int>1</int>\n" +
                        "                    </value>\n" +
                        "                </member>\n" +
                        "                <member>\n" +
                        "                    <name>faultString</name>\n" +
                        "                    <value>\n" +
                        "                        <string>No results found for query</string>\n" +
                        "                    </value>\n" +
                        "                </member>\n" +
                        "            </struct>\n" +
                        "        </value>\n" +
                        "    </fault>\n" +
                        "</methodResponse>\n"
        ), MediaType.TEXT_XML_TYPE).build();
    }

    private boolean shouldStreamIndex() {
        // Looked up on each index request, falling back to the PYPI_INDEX_STREAM default when no
        // value is set.
        return packageHandlerService.systemPropsService()
                .getBooleanValue(PypiSystemProperties.PYPI_INDEX_STREAM.name(),
                        PypiSystemProperties.PYPI_INDEX_STREAM.defaultValue());
    }

    private void notifyOnSuccessfulDownloadIfNeeded(String path, Response downloadResponse) {
        // Only successful statuses count, and an empty path is skipped before PathUtils is called.
        // The event carries PackageType.PYPI, repoKey, the last element of the path and an empty
        // fourth argument.
        if (HttpUtils.isSuccessfulResponseCode(downloadResponse.getStatus())) {
            if (StringUtils.isEmpty(path)) {
                return;
            }

            String packageName = PathUtils.getLastPathElement(path);
            packageHandlerService.analyticsService().onSuccessfulPackageDownload(PackageType.PYPI, repoKey, packageName, "");
        }
    }

    private Response getRepoIndex(@NonNull String repoKey, String scope) throws PackageException {
        if (!request.getPathInfo().endsWith("/")) {
            return PypiResourceUtils.sendRedirectWithTrailingSlash(request);
        }

        try {
            InputStream simpleIndex;
            // Blank covers null, empty and whitespace-only scopes, and all of them are served from
            // the unscoped index.
            if (StringUtils.isBlank(scope)) {
                simpleIndex = repository.getRepoIndexStream(repoKey);
            } else {
                simpleIndex = repository.getScopedRepoIndexStream(repoKey, scope);
            }
            // The stream is opened now, so a forbidden error surfaces inside this try, but it is
            // copied only when the container writes the response. try-with-resources closes it
            // after the copy or when the copy throws, and errors during the copy are not caught by
            // the 403 handler.
            StreamingOutput streamingOutput = outputStream -> {
                try (InputStream is = simpleIndex) {
                    IOUtils.copy(is, outputStream);
                }
            };

            return Response.ok(streamingOutput).build();

        } catch (PackageForbiddenException forbidden) {
            // Only forbidden opens map to 403 with the JSON body; other PackageException types
            // propagate to the caller.
            return Response.status(403).entity(FORBIDDEN_JSON).build();
        }
    }
}
