package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;

import javax.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;

import org.talleto.common.resource.BaseResource;

/**
 * Stores content through the host. Implemented by the host.
 */
public interface PackageUploadService {

    Response upload(PackageUploadContext uploadContext) throws PackageException;

    void upload(String repoKey, String path, InputStream content) throws PackageException;

    /** Stores the context's content and answers as the host answers a client upload. */
    Response uploadWithResponse(PackageUploadContext uploadContext) throws PackageException;

    /** Stores content in a virtual repository's or a remote repository's cache, which clients cannot deploy to. */
    BaseResource uploadToVirtualOrRemoteCache(String repoKey, String path, InputStream content) throws PackageException;

    PackageArtifact uploadToVirtualOrRemoteCacheV2(String repoKey, String path, InputStream content) throws PackageException;

    File getTempUploadDir();
}
