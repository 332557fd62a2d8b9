/*
 * Writes a ConanTimestamp to a repository by uploading its millisecond string as the whole file
 * content at the timestamp's path. On failure it logs the error and rethrows the same exception,
 * so callers still see the failure.
 */
package com.jalrenor.ph.conan.indexer.timestamp;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.iostreams.streams.in.StringInputStream;

/**
 * Helper class for writing the timestamp file
 *
 * @see ConanTimestamp
 */
@Slf4j
@UtilityClass
public class ConanTimestampParser {

  public static void writeTimestamp(
      @NonNull String repoKey,
      @NonNull PackageHandlerUploadService uploadService,
      @NonNull ConanTimestamp timestamp)
      throws PackageException {
    try {
      // The constructor leaves the path unset, so setPath must be called before this method.
      uploadService.upload(
          repoKey,
          timestamp.getPath(),
          new StringInputStream(timestamp.getTimestampMilliSec())
      );
      log.debug("Successfully written a timestamp at '{}'",
          timestamp.getPath());
    } catch (PackageException e) {
      // The short message is logged at error level and the full stack trace only at debug level.
      // The original exception is then rethrown unchanged.
      log.error("Failed to write a timestamp {}:{}. {}",
          repoKey,
          timestamp.getPath(),
          e.getMessage());
      log.debug("Failed to write a timestamp {}:{}",
          repoKey,
          timestamp.getPath(),
          e
      );
      throw e;
    }
  }
}
