/*
 * Serves the pub answers shared by concrete repositories. Listing and single-version calls read
 * metadata from the subclass's getPackageMetadata, rewrite its archive URLs to this server for the
 * repo key, and write it as pub v2 JSON. Publishing follows the client's order: getUrlDeployment
 * names the upload URL, deploy validates and stores the archive and points the client at
 * finalizeDeployment, and that call returns the success entity. A PackageException keeps its own
 * status in the error JSON.
 */
package com.jalrenor.ph.pub.repository;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.pub.constant.PubConstants;
import com.jalrenor.ph.pub.indexer.PubMetadataExtractor;
import com.jalrenor.ph.pub.model.PubMetadata;
import com.jalrenor.ph.pub.model.PubPackageMetadata;
import com.jalrenor.ph.pub.model.PubUploadRequestedData;
import com.jalrenor.ph.pub.utils.PubUtils;
import com.jalrenor.ph.pub.utils.helpers.PubRewriteUrlHelper;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;
import com.jalrenor.ph.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

/**
 * What the pub repositories share: the package listing and version answers built from
 * {@link #getPackageMetadata}, and the three steps of `dart pub publish` into the default deployment repository.
 */
@Slf4j
public abstract class PubBaseRepository implements PubRepository {

    /**
     * Shared with subclasses; every config, repository, download and upload call goes through it.
     */
    protected final PackageHandlerService packageHandlerService;

    protected PubBaseRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Override
    public Response listAllVersions(String repoKey, String packageName, HttpServletRequest httpRequest) {
        try {
            // A PackageException from the metadata lookup keeps its status; PubTest expects 404
            // for an unknown package.
            return json(rewrittenMetadata(repoKey, packageName, httpRequest));
        } catch (PackageException e) {
            return error(e.getStatus(), e.getMessage());
        }
    }

    @Override
    public Response inspectVersion(String packageName, String version, String repoKey, HttpServletRequest httpRequest) {
        try {
            // URLs are rewritten before filtering, so the chosen version carries the rewritten
            // archive_url. Matching is exact string equality, and the first match wins.
            return rewrittenMetadata(repoKey, packageName, httpRequest).getVersions().stream()
                    .filter(versionMetadata -> version.equals(versionMetadata.getVersion()))
                    .findFirst().map(PubBaseRepository::json)
                    .orElseGet(() -> error(404, "Version " + version + " of package " + packageName + " was not found"));
        } catch (PackageException e) {
            return error(e.getStatus(), e.getMessage());
        }
    }

    @Override
    public Response getUrlDeployment(String repoKey) {
        // Passes null rather than a request, unlike the base URL lookups in deploy and
        // rewrittenMetadata.
        String baseUrl = packageHandlerService.configService().getArtifactoryBaseUrl(null);
        // The fields map is empty, so the client posts only the file to the URL.
        return json(new PubUploadRequestedData(PubUtils.getDeploymentUrl(baseUrl, repoKey), Map.of()));
    }

    @Override
    public Response deploy(String repoKey, HttpServletRequest httpRequest) {
        try {
            // The whole part is read into memory because it is read twice: once by the metadata
            // extractor and once as the upload content.
            byte[] archive;
            try (InputStream partStream = httpRequest.getPart(PubConstants.PUB_FILE_UPLOAD_NAME).getInputStream()) {
                archive = IOUtils.toByteArray(partStream);
            }
            PubMetadata metadata = new PubMetadataExtractor(packageHandlerService.downloadService(), PubUtils.getPubYamlObjectMapper())
                    .extractPubMetadata(new ByteArrayInputStream(archive), PubConstants.PUB_PACKAGE_TAR_GZ);
            // Validation happens before anything is stored. PubTest expects "http2-client" to
            // pass, and "My-Pkg" or version "one" to get 400.
            if (!PubUtils.isNameFieldValid(metadata.getName())) {
                return error(400, "Invalid package name: " + metadata.getName());
            }
            if (!PubUtils.isVersionFieldValid(metadata.getVersion())) {
                return error(400, "Invalid version of package " + metadata.getName() + ": " + metadata.getVersion());
            }
            // The target can differ from the requested key; PubTest shows a publish to the virtual
            // landing in its local repository.
            String targetRepoKey = packageHandlerService.repositoryService().getDefaultDeploymentRepoKey(repoKey);
            // For name mypkg and version 1.0.0, PubTest finds the archive at
            // mypkg/mypkg-1.0.0.tar.gz.
            String path = archivePath(metadata.getName(), metadata.getVersion());
            // Metadata entries with null values are dropped before the map is copied into a
            // HashMultimap of attributes.
            Response uploaded = packageHandlerService.uploadService().upload(new PackageUploadContextImpl(targetRepoKey, path)
                    .setContent(new ByteArrayInputStream(archive))
                    .setAttributes(HashMultimap.create(Multimaps.forMap(Maps.filterValues(PubUtils.metadataToAttributesMap(metadata), Objects::nonNull)))));
            // A failed upload is returned as it is, so the client sees the host's response rather
            // than pub error JSON.
            if (!HttpUtils.isInSuccessOrRedirectResponseCodeRange(uploaded)) {
                return uploaded;
            }
            String baseUrl = packageHandlerService.configService().getArtifactoryBaseUrl(httpRequest);
            // The base URL comes from the request here. PubTest expects status 204 with Location
            // .../api/pub/{repoKey}/finalizeDeployment.
            return Response.status(PubConstants.PUB_UPLOAD_STATUS_RESPONSE)
                    .header(PubConstants.PUB_LOCATION_HEADER, PubUtils.getFinalizeDeploymentUrl(baseUrl, repoKey)).build();
        } catch (PackageException e) {
            return error(e.getStatus(), e.getMessage());
        } catch (Exception e) {
            log.debug("Failed to deploy pub package to {}", repoKey, e);
            return error(400, "Payload could not be read from the request: " + e.getMessage());
        }
    }

    @Override
    public Response finalizeDeployment(String repoKey) {
        // Keeps no state between the steps and answers every call with the same entity.
        return Response.ok(PubUtils.getFinalizeDeploymentEntity(), PubUtils.CONTENT_TYPE_JSON_AND_PUB_V2).build();
    }

    private PubPackageMetadata rewrittenMetadata(String repoKey, String packageName, HttpServletRequest httpRequest) throws PackageException {
        String baseUrl = packageHandlerService.configService().getArtifactoryBaseUrl(httpRequest);
        return PubRewriteUrlHelper.rewritePackageArchiveUrls(getPackageMetadata(repoKey, packageName), baseUrl, packageName, repoKey);
    }

    /**
     * Removes the leading slashes from PubUtils' archive path so it can be used as a
     * repository-relative path.
     */
    protected static String archivePath(String packageName, String version) {
        return PathUtils.trimLeadingSlashes(PubUtils.getArchivePath(packageName, version));
    }

    /**
     * SneakyThrows lets the checked JSON serialization exception escape without a throws clause.
     */
    @SneakyThrows
    protected static Response json(Object entity) {
        return Response.ok(PubUtils.getPubJsonObjectMapper().writeValueAsString(entity), PubUtils.CONTENT_TYPE_JSON_AND_PUB_V2).build();
    }

    /**
     * An error as the pub client reads it: {"error":{"message":...}}.
     */
    protected static Response error(int status, String message) {
        // Building the body as an ObjectNode lets Jackson escape quotes or other special
        // characters in the message.
        ObjectNode body = PubUtils.getPubJsonObjectMapper().createObjectNode();
        body.putObject("error").put("message", message);
        return Response.status(status).type(PubUtils.CONTENT_TYPE_JSON_AND_PUB_V2).entity(body.toString()).build();
    }
}
