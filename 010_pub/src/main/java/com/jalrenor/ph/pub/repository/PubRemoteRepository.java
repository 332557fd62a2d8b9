/*
 * Proxies pub requests to the remote's upstream URL through the download service, which is given
 * both a local cache path and the upstream URL. Every publishing step is rejected with a 400
 * error.
 */
package com.jalrenor.ph.pub.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.pub.model.PubPackageMetadata;
import com.jalrenor.ph.pub.utils.PubUtils;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * Pub through an upstream pub registry: its package metadata is cached at .pub/{name}.json and its archives at
 * {name}/{name}-{version}.tar.gz. Publishing is not possible here.
 */
public class PubRemoteRepository extends PubBaseRepository implements PackageRemoteRepository {

    public PubRemoteRepository(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    @Override
    public Response download(String packageName, String version, String repoKey, HttpServletRequest httpRequest) {
        try {
            // The archive URL is built from the upstream base, name and version, while archivePath
            // says where the download service keeps the archive. A PackageException becomes an
            // error response with its own status.
            String url = PubUtils.getRemoteArchiveUrl(upstreamUrl(repoKey), packageName, version);
            return packageHandlerService.downloadService().download(new PackageDownloadContext(repoKey, archivePath(packageName, version), url));
        } catch (PackageException e) {
            return error(e.getStatus(), e.getMessage());
        }
    }

    @Override
    public PubPackageMetadata getPackageMetadata(String repoKey, String packageName) throws PackageException {
        String url = PubUtils.getRemoteMetaDataUrl(upstreamUrl(repoKey), packageName);
        // The stream is fetched against the cache path from getPackageMetadataFilePath, and
        // try-with-resources closes it. A null resource is allowed there, and a null stream means
        // the package is unknown and raises PackageNotFoundException.
        try (InputStream metadata = packageHandlerService.downloadService()
                .getStream(new PackageDownloadContext(repoKey, PubUtils.getPackageMetadataFilePath(packageName), url))) {
            if (metadata == null) {
                throw new PackageNotFoundException("Package " + packageName + " was not found in " + repoKey);
            }
            // The pub-specific object mapper parses the JSON straight into PubPackageMetadata.
            return PubUtils.getPubJsonObjectMapper().readValue(metadata, PubPackageMetadata.class);
        } catch (IOException e) {
            // Any IOException from reading, parsing or closing the stream becomes a
            // PackageException with status 500 that keeps the cause.
            throw new PackageException(500, "Failed to read the metadata of package " + packageName, e.getMessage(), e);
        }
    }

    @Override
    public Response deploy(String repoKey, HttpServletRequest httpRequest) {
        return deployNotSupported(repoKey);
    }

    @Override
    public Response getUrlDeployment(String repoKey) {
        return deployNotSupported(repoKey);
    }

    @Override
    public Response finalizeDeployment(String repoKey) {
        return deployNotSupported(repoKey);
    }

    /**
     * The configured base URL loses its trailing slashes before the URL helpers use it. A
     * PackageException thrown here is handled differently by the two callers: download turns it
     * into a response, and getPackageMetadata passes it on.
     */
    private String upstreamUrl(String repoKey) throws PackageException {
        return PathUtils.trimTrailingSlashes(packageHandlerService.repositoryService().getRemoteBaseUrl(repoKey));
    }

    /**
     * The three deploy entry points share this method, so they answer with the same message and
     * status.
     */
    private static Response deployNotSupported(String repoKey) {
        return error(400, "Packages cannot be published to the remote repository " + repoKey);
    }
}
