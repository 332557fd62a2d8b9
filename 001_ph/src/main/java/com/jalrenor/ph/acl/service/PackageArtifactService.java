package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;

import javax.ws.rs.core.Response;

import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.common.resource.BaseResource;

/**
 * Reads artifacts through the host: from storage, from a remote repository's upstream (which the host caches)
 * and from a virtual repository's cache. Implemented by the host.
 */
public interface PackageArtifactService {

    PackageArtifact getArtifact(PackageDownloadContext downloadContext) throws PackageException;

    PackageArtifact getArtifact(String repoKey, String path) throws PackageException;

    /** The host's download answer for the context, as it would send it to a client. */
    Response download(PackageDownloadContext downloadContext) throws PackageException;

    /** Like {@link #download} but answered only from the remote repository's cache. */
    Response downloadFromRemoteCache(PackageDownloadContext downloadContext) throws PackageException;

    InputStream getStream(String repoKey, String path) throws PackageException;

    InputStream getStream(PackageDownloadContext downloadContext) throws PackageException;

    InputStream getStreamFromVirtualCache(String repoKey, String path) throws PackageException;

    PackageArtifact getArtifactFromVirtualCache(String repoKey, String path) throws PackageException;

    BaseResource getResource(PackageDownloadContext downloadContext) throws PackageException;

    BaseResource getResourceFromVirtualCache(String repoKey, String path) throws PackageException;

    InputStream getStreamFromResource(BaseResource resource) throws PackageException;

    /** Sends {@code httpRequest} upstream with the remote repository's network settings and credentials. */
    CloseableHttpResponse executeRemoteHttpRequest(String remoteRepoKey, HttpRequestBase httpRequest) throws PackageException;
}
