/*
 * Gives package handlers artifact lookup, download, stream access and remote HTTP execution by
 * passing each call straight to the injected PackageArtifactService. Each call uses identical
 * arguments and returns the delegate's result unchanged. It keeps no state besides that delegate
 * and adds no caching, checks or exception translation. Because of this, any PackageException,
 * stream or response the caller sees comes directly from the delegate.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.service.PackageArtifactService;

import javax.ws.rs.core.Response;

import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class PackageHandlerArtifactServiceImpl implements PackageHandlerArtifactService {

    private final PackageArtifactService downloadService;

    public PackageHandlerArtifactServiceImpl(PackageArtifactService downloadService) {
        this.downloadService = downloadService;
    }

    @Override
    public PackageArtifact getArtifact(PackageDownloadContext downloadContext) throws PackageException {
        return downloadService.getArtifact(downloadContext);
    }

    @Override
    public PackageArtifact getArtifact(String repoKey, String path) throws PackageException {
        return downloadService.getArtifact(repoKey, path);
    }

    @Override
    public Response download(PackageDownloadContext downloadContext) throws PackageException {
        // The JAX-RS Response is built entirely by the delegate. This class never inspects or
        // wraps it.
        return downloadService.download(downloadContext);
    }

    @Override
    public Response downloadFromRemoteCache(PackageDownloadContext downloadContext) throws PackageException {
        return downloadService.downloadFromRemoteCache(downloadContext);
    }

    @Override
    public InputStream getStream(String repoKey, String path) throws PackageException {
        // This class never closes the returned stream, so closing it is left to the caller.
        return downloadService.getStream(repoKey, path);
    }

    @Override
    public InputStream getStream(PackageDownloadContext downloadContext) throws PackageException {
        return downloadService.getStream(downloadContext);
    }

    @Override
    public InputStream getStreamFromVirtualCache(String repoKey, String path) throws PackageException {
        // The virtual-cache variants differ from getStream and getArtifact only in which delegate
        // method they reach. The choice between them is the caller's.
        return downloadService.getStreamFromVirtualCache(repoKey, path);
    }

    @Override
    public PackageArtifact getArtifactFromVirtualCache(String repoKey, String path) throws PackageException {
        return downloadService.getArtifactFromVirtualCache(repoKey, path);
    }

    @Override
    public CloseableHttpResponse executeRemoteHttpRequest(String remoteRepoKey, HttpRequestBase httpRequest) throws PackageException {
        // The CloseableHttpResponse is returned open and is never closed here, so the caller must
        // consume and close it.
        return downloadService.executeRemoteHttpRequest(remoteRepoKey, httpRequest);
    }
}
