/*
 * Writes the current time as a timestamp file in a repository, running the upload with system
 * rights through the security service.
 */
package com.jalrenor.ph.conan.util;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.iostreams.streams.in.StringInputStream;

/**
 * Collection of general utilities module-wise.
 */
@UtilityClass
@Slf4j
public class ConanUtils {

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the timestamp was written.
     */
    public static void writeTimestampAsSystem(@NonNull String repoKey, PackageHandlerSecurityService securityService, PackageHandlerUploadService uploadService, String timestampPath) {
        try {
            // Write the current time as a timestamp file at the given path
            securityService.callAsSystem(() -> {
                // The value is the epoch time in milliseconds, written as decimal digits.
                String currentTimeInMillis = String.valueOf(System.currentTimeMillis());
                uploadService.upload(repoKey, timestampPath, new StringInputStream(currentTimeInMillis));
                log.debug("Successfully written a timestamp at '{}' with value '{}'", timestampPath, currentTimeInMillis);
                // The callback has no result to hand back, so it returns null.
                return null;
            });
        } catch (PackageException e) {
            log.error("Failed to write a timestamp in repo: '{}', path: '{}'. {}", repoKey, timestampPath, e.getMessage());
        }
    }
}
