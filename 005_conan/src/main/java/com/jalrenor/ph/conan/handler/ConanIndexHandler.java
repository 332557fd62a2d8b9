/*
 * Schedules Conan metadata indexing off the calling thread. Each artifact becomes a work item
 * holding its repo key and path, submitted to the work queue under the name "Conan PH Metadata"
 * with handleRepoMetadata as the callback. The callback receives a list of items and indexes them
 * all at once as the system user through a ConanMetadataIndexer. Failures there are logged and not
 * rethrown.
 */
package com.jalrenor.ph.conan.handler;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.conan.indexer.ConanMetadataIndexer;
import com.jalrenor.ph.conan.workque.ConanAddMetadataPropertiesWorkItem;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConanIndexHandler {

  private final PackageHandlerService packageHandlerService;

  public ConanIndexHandler(PackageHandlerService packageHandlerService) {
    this.packageHandlerService = packageHandlerService;
  }

  public void addConanMetadataProperties(@NonNull PackageArtifact artifact) throws PackageException {
    ConanAddMetadataPropertiesWorkItem workItem = new ConanAddMetadataPropertiesWorkItem(artifact.getRepoKey(), artifact.getPath());
    packageHandlerService.workQueueService().executeTaskAsync("Conan PH Metadata",
            workItem,
            this::handleRepoMetadata);
  }

  private void handleRepoMetadata(List<ConanAddMetadataPropertiesWorkItem> workItems) {
    if (workItems.isEmpty()) {
      log.warn("Skipping Conan metadata indexing, events list is null or empty");
      return;
    }
    try {
      // Every item in the list is indexed under the first item's repo key, and the log lines name
      // only the first item.
      ConanAddMetadataPropertiesWorkItem firstTask = workItems.get(0);
      String repoKey = firstTask.getRepoKey();
      log.info("Starting Conan index calculation. repo: {}, uniqueKey '{}', path '{}'", repoKey, firstTask.getUniqueKey(), firstTask.getPath());
      packageHandlerService.securityService().callAsSystem(() -> {
        // The lambda returns null because callAsSystem expects a result and only the indexing side
        // effect is needed.
        new ConanMetadataIndexer(repoKey, packageHandlerService).index(workItems);
        return null;
      });
      log.info("Conan index calculation ended successfully for uniqueKey '{}', path '{}'", firstTask.getUniqueKey(), firstTask.getPath());
    } catch (Exception e) {
      // Errors are logged and not rethrown. The exception is passed beyond the two placeholders,
      // so SLF4J logs its stack trace.
      log.error("Failed to index {} items: {}", workItems.size(), workItems.get(0).getUniqueKey(), e);
    }
  }
}
