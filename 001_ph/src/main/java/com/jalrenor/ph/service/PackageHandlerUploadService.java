/*
 * Declares the ways content enters a repository: a plain stream upload at a path, a context-driven
 * upload, and uploads into a virtual or remote repository's cache that return either a resource or
 * an artifact model. It also serialises a large object with a given ObjectMapper and optional
 * multimap properties, and exposes a non-null temporary upload directory.
 */
package com.jalrenor.ph.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;
import com.jalrenor.ph.model.PackageUploadResult;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;

import lombok.NonNull;

import org.talleto.common.resource.BaseResource;

public interface PackageHandlerUploadService {

    PackageUploadResult upload(String repoKey, String path, InputStream inputStream) throws PackageException;

    <T> Response uploadLargeModel(String repoKey, String path, ObjectMapper objectMapper, T object, @Nullable SetMultimap<String, String> properties) throws PackageException;

    Response upload(PackageUploadContext context) throws PackageException;

    BaseResource uploadToVirtualOrRemoteCache(String repoKey, String path, InputStream inputStream) throws PackageException;

    PackageArtifact uploadToVirtualOrRemoteCacheV2(String repoKey, String path, InputStream inputStream) throws PackageException;

    @NonNull
    File getTempUploadDir();
}
