/*
 * Sends artifact uploads to PackageUploadService, resolving the target repository first where the
 * method calls for it. The stream upload maps repoKey to the default deployment repo, asks that
 * repo's package specification whether the path is system-generated, and uploads a context flagged
 * to match. The context upload rewrites the repo key only on PackageUploadContextImpl.
 * uploadLargeModel serializes an object into a stream and uploads it with optional attributes,
 * while the cache uploads and the temp-dir lookup delegate directly.
 */
package com.jalrenor.ph.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;
import com.jalrenor.ph.model.PackageUploadResult;
import com.jalrenor.ph.util.PackagesOutputToInputStream;

import javax.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;

@Slf4j
public class PackageHandlerUploadServiceImpl implements PackageHandlerUploadService {

    private final PackageUploadService uploadService;
    private final PackageRepoService repositoryService;
    private final InternalPackageHandlerService internalPackageHandlerService;

    public PackageHandlerUploadServiceImpl(PackageUploadService uploadService, PackageRepoService repositoryService, InternalPackageHandlerService internalPackageHandlerService) {
        this.uploadService = uploadService;
        this.repositoryService = repositoryService;
        this.internalPackageHandlerService = internalPackageHandlerService;
    }

    @Override
    public PackageUploadResult upload(String repoKey, String path, InputStream inputStream) throws PackageException {
        log.debug("Uploading artifact to repoKey: {}, path: {}", repoKey, path);
        // The resolved key replaces the caller's key, so the specification lookup, the upload and
        // the returned result all use the deployment repo rather than the one that was asked for.
        repoKey = repositoryService.getDefaultDeploymentRepoKey(repoKey);
        boolean isSystemGenerated =internalPackageHandlerService.getPackageSpecification(repoKey).isSystemGenerated(path);
        uploadService.upload(new PackageUploadContextImpl(repoKey, path).setContent(inputStream).setSystemGenerated(isSystemGenerated));
        // The result is built from the resolved key and the original path; nothing from the upload
        // call feeds into it.
        return new PackageUploadResult(repoKey, path);
    }

    @Override
    public Response upload(PackageUploadContext uploadContext) throws PackageException {
        // Only PackageUploadContextImpl has its repo key rewritten; any other context
        // implementation is uploaded with its key as given.
        if (uploadContext instanceof PackageUploadContextImpl) {
            String repoKey = repositoryService.getDefaultDeploymentRepoKey(uploadContext.getRepoKey());
            ((PackageUploadContextImpl)uploadContext).setRepoKey(repoKey);
        }
        return uploadService.uploadWithResponse(uploadContext);
    }

    public BaseResource uploadToVirtualOrRemoteCache(String repoKey, String path, InputStream content) throws PackageException {
        return uploadService.uploadToVirtualOrRemoteCache(repoKey, path, content);
    }

    public PackageArtifact uploadToVirtualOrRemoteCacheV2(String repoKey, String path, InputStream content) throws PackageException {
        return uploadService.uploadToVirtualOrRemoteCacheV2(repoKey, path, content);
    }

    @NonNull
    public File getTempUploadDir() {
        return uploadService.getTempUploadDir();
    }

    @Override
    public <T> Response uploadLargeModel(String repoKey, String path, ObjectMapper objectMapper, T object, SetMultimap<String, String> properties) throws PackageException {
        // Unlike the other upload paths, repoKey is used here as passed, with no
        // default-deployment resolution. The try-with-resources closes the serializing stream
        // after the upload returns or fails, and an IOException becomes a
        // PackageBadRequestException that carries its message twice.
        try (InputStream is = new PackagesOutputToInputStream(objectMapper, object)) {
            var context = new PackageUploadContextImpl(repoKey, path).setContent(is);
            // When properties is null or empty, the context gets no attributes.
            if (properties != null && !properties.isEmpty()) {
                context.setAttributes(properties);
            }
            return uploadService.uploadWithResponse(context);
        } catch (IOException e) {
            throw new PackageBadRequestException(e.getMessage(), e.getMessage());
        }
    }
}
