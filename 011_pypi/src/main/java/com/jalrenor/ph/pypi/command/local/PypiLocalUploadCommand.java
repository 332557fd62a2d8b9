/*
 * Requires file content and a non-blank file name, then builds the storage path from the
 * metadata's name and version plus the uploaded file name. The content is uploaded with the form's
 * md5 and the metadata converted to properties, and the upload service's response is returned as
 * is.
 */
package com.jalrenor.ph.pypi.command.local;

import com.google.common.collect.HashMultimap;
import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.pypi.indexer.PypiMetadataExtractor;
import com.jalrenor.ph.pypi.model.PypiMetadata;
import com.jalrenor.ph.pypi.resource.PypiFormRequest;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores a distribution uploaded with twine / setup.py upload under name/version/file name, with
 * the pypi.* properties taken from the form's metadata; the storage event that follows indexes it.
 */
@Slf4j
public class PypiLocalUploadCommand {
    private final PackageHandlerService packageHandlerService;

    public PypiLocalUploadCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    public Response upload(String repoKey, PypiFormRequest pypiFormRequest) throws PackageException {
        PypiMetadata metadata = pypiFormRequest.getMetadata();
        // Null content, or a null, empty or whitespace-only file name, is rejected before any path
        // is built.
        if (pypiFormRequest.getFileContent() == null || StringUtils.isBlank(pypiFormRequest.getFilename())) {
            throw new PackageBadRequestException("Missing distribution file content");
        }
        // The uploaded name goes through PathUtils.getFileName before joining, so name foo and
        // version 1.0 put the file under foo/1.0/.
        String path = String.join("/", metadata.getName(), metadata.getVersion(),
                PathUtils.getFileName(pypiFormRequest.getFilename()));
        log.debug("Uploading pypi distribution to {}/{}", repoKey, path);
        // trimToNull turns a blank md5 into null, so no empty checksum is passed on; the property
        // map is copied into a multimap.
        PackageUploadContextImpl uploadContext = new PackageUploadContextImpl(repoKey, path)
                .setContent(pypiFormRequest.getFileContent())
                .setMd5(StringUtils.trimToNull(pypiFormRequest.getMd5Digest()))
                .setAttributes(HashMultimap.create(PypiMetadataExtractor.convertToProperties(metadata)));
        return packageHandlerService.uploadService().upload(uploadContext);
    }
}
