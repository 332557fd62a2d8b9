/*
 * Reads and writes a revision index JSON file at a caller-given path in a repository, converting
 * it to and from ConanRevisionsList. On failure, both methods log the message at error level and
 * the full exception at debug level. They then rethrow it wrapped as PackageInternalServerError,
 * so callers see one exception type for I/O and package errors alike.
 */
package com.jalrenor.ph.conan.indexer.revisionindex.model.v2;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.iostreams.streams.in.StringInputStream;
import org.jfrog.common.JsonUtils;

@Slf4j
@UtilityClass
public class ConanRevisionParser {
    public ConanRevisionsList readFromIndexJson(@NonNull PackageHandlerRepositoryService repositoryService,
                                                @NonNull PackageHandlerArtifactService downloadService,
                                                @NonNull String repoKey,
                                                @NonNull String path) throws PackageException {
        // A missing file is not an error: the method logs at debug and returns null, so callers
        // must check for null before using the result.
        if (repositoryService.exists(repoKey, path)) {
            //read stream
            try (InputStream indexStream = downloadService.getStream(repoKey, path)) {
                // Try-with-resources closes the stream whether parsing succeeds or fails.
                return JsonUtils.getInstance().readValue(indexStream, ConanRevisionsList.class);
            } catch (IOException | PackageException e) {
                log.error("Metadata index read failed on Conan repository {} at {}: {}", repoKey, path, e.getMessage());
                log.debug("Metadata index read failed on Conan repository {}", repoKey, e);
                throw new PackageInternalServerError("Metadata index read failed on Conan repository " + repoKey + " at " + path, e);
            }
        }
        log.debug("Conan index.json does not exists. path {}:{}", repoKey, path);
        return null;
    }

    public void writeRevisionIndexFile(@NonNull String repoKey, @NonNull ConanRevisionsList conanRevisionsList,
                                       @NonNull String indexPath, @NonNull PackageHandlerUploadService uploadService) throws PackageException {
        // The whole list is serialized to a string in memory before the upload starts, so the
        // uploaded body is the full index as it stood at the call.
        try (InputStream inputStream = new StringInputStream(JsonUtils.getInstance().valueToString(conanRevisionsList, true))) {
            uploadService.upload(repoKey, indexPath, inputStream);
            log.debug("Conan index file written to {}:{}", repoKey, indexPath);
        } catch (PackageException | IOException e) {
            log.error("Failed to write index on Conan repository {} at '{}': {} ", repoKey, indexPath, e.getMessage());
            log.debug("Failed to write index on Conan repository {}", repoKey, e);
            throw new PackageInternalServerError("Failed to write index on Conan repository " + repoKey + " at '" + indexPath + "'", e);
        }
    }
}
