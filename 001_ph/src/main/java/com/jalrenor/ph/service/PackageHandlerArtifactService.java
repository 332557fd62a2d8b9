/*
 * Declares the artifact access used by package handlers: reading metadata as PackageArtifact,
 * streaming content, building ready JAX-RS download responses, reading a virtual repository's
 * cache, and sending outbound HTTP through a remote repository. Most lookups come in two forms:
 * one takes a PackageDownloadContext and the other an explicit repository key and path. Every
 * operation reports failure as PackageException. The response from executeRemoteHttpRequest is an
 * Apache HttpClient CloseableHttpResponse, which the receiver must close to release its
 * connection.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;

import javax.ws.rs.core.Response;

import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * download may serve from a local or a remote repository, while downloadFromRemoteCache is limited
 * to a remote one. Both return a Response rather than raw bytes, whereas getStream returns content
 * directly.
 */
public interface PackageHandlerArtifactService {

    /**
     * Retrieves artifact metadata including creation date, modification date, etc.
     * @param context Package download context
     * @return PackageArtifact object
     * @throws PackageException .
     */
    PackageArtifact getArtifact(PackageDownloadContext context) throws PackageException;

    /**
     * Retrieves artifact metadata including creation date, modification date, etc.
     * @param repositoryKey - The repository key where the artifact resides
     * @param path - The relative path of the artifact
     * @return - A {@link PackageArtifact} representing the artifact
     * @throws PackageException - if there's an issue in retrieving the artifact from the designated repository
     */
    PackageArtifact getArtifact(String repositoryKey, String path) throws PackageException;

    /**
     * Initiates download operation (to a local or remote repository).
     * @param context Package download context
     * @return Response
     * @throws PackageException .
     */
    Response download(PackageDownloadContext context) throws PackageException;

    /**
     * Initiates download operation from a remote repository only.
     * @param context The context object required to execute the download
     * @return Response
     * @throws PackageException .
     */
    Response downloadFromRemoteCache(PackageDownloadContext context) throws PackageException;

    /**
     * Retrieves an artifact from the specified repository given its path, or null, if the artifact is not found
     * @param repositoryKey - The key of the repository to download from
     * @param path - The URI-encoded path of the artifact to download
     * @return - An {@link InputStream} instance or null
     * @throws PackageException - if there's an issue retrieving the artifact or the repository
     */
    InputStream getStream(String repositoryKey, String path) throws PackageException;

    /**
     * Context-based counterpart of getStream(repositoryKey, path). Nothing in the signature closes
     * the returned stream, so whoever receives it is responsible for closing it.
     */
    InputStream getStream(PackageDownloadContext context) throws PackageException;

    /**
     * Get artifact from specified virtual cache
     * @param path Artifact path
     * @param virtualRepoKey Virtual repo key containing the cache
     * @return artifact InputStream
     * @throws PackageException .
     */
    InputStream getStreamFromVirtualCache(String virtualRepoKey, String path) throws PackageException;

    /**
     * Get artifact from specified virtual cache
     * @param path Artifact path
     * @param virtualRepoKey Virtual repo key containing the cache
     * @return artifact
     * @throws PackageException .
     */
    PackageArtifact getArtifactFromVirtualCache(String virtualRepoKey, String path) throws PackageException;

    /**
     * Executes a remote HTTP request through the given remote repository.
     * @param remoteRepoKey The key of the remote repository that the request should go through
     * @param request The request object. The URI, headers, parameters, and method should all be configured
     * @return The HTTP response object
     * @throws PackageException if the request fails
     */
    CloseableHttpResponse executeRemoteHttpRequest(String remoteRepoKey, HttpRequestBase request) throws PackageException;
}
