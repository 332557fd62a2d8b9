/*
 * Loads and saves the packages index as JSON at one fixed path inside the given repository,
 * converting it to and from ConanPackagesIndex through the shared JSON utility. Both methods use
 * the same path, so an index written here is the one read back later.
 */
package com.jalrenor.ph.conan.indexer.packagesindex;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.jfrog.common.JsonUtils;

@UtilityClass
public class ConanPackagesIndexParser {
    public ConanPackagesIndex readPackagesRefIndex(String repoKey, @NonNull PackageHandlerArtifactService downloadService) throws PackageException, IOException {
        String packagesIndexPath = ".conan/packages.ref.json";
        // Try-with-resources closes the download stream whether parsing succeeds or fails, and I/O
        // and package errors reach the caller unwrapped.
        try (InputStream inputStream = downloadService.getStream(repoKey, packagesIndexPath)) {
            return JsonUtils.getInstance().readValue(inputStream, ConanPackagesIndex.class);
        }
    }

    public void writePackagesRefIndex(String repoKey, ConanPackagesIndex conanPackagesIndex, @NonNull PackageHandlerUploadService uploadService) throws IOException, PackageException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(JsonUtils.getInstance().valueToByteArray(conanPackagesIndex))) {
            uploadService.upload(repoKey, ".conan/packages.ref.json", inputStream);
        }
    }

}
