/*
 * Merges virtual-repository metadata by handing each request to a named work queue instead of
 * computing it inline. resolveFromRepositories wraps the full cache path in a work item, submits
 * it with executeTaskSyncAndWait and blocks until the call returns. The queue callback computes
 * the merged resource once through getFromCacheOrCalculate and writes it into every work item it
 * is given. The caller then reads the result from its own item, and falls back to
 * getFromCacheOrFail when that result is missing or the queue throws.
 */
package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.service.PackageHandlerWorkQueueService;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;
import org.talleto.workqueue.WorkItem;
import org.talleto.workqueue.WorkQueueException;
import org.jfrog.common.ExceptionLogUtils;

@Slf4j
public class VirtualRepoTraversalMergerWorkQueue extends VirtualRepoTraversalMergerBase {

    private final PackageHandlerWorkQueueService workQueueService;

    public VirtualRepoTraversalMergerWorkQueue(PackageRepoService repoService,
                                               PackageArtifactService downloadService,
                                               PackageUploadService uploadService,
                                               PackageHandlerWorkQueueService workQueueService,
                                               ConfProps confProps,
                                               ReposItemsThreadLocalCache reposItemsThreadLocalCache,
                                               MeterRegistry meterRegistry) {
        super(repoService, downloadService, uploadService, confProps, reposItemsThreadLocalCache, meterRegistry);
        this.workQueueService = workQueueService;
    }

    @Override
    protected BaseResource resolveFromRepositories(VirtualRepoMergerRequestContext mergerRequestContext,
                                                   PackageVirtualRepoMetadataMergerTraversable<?> controller,
                                                   List<? extends PackageRepo> repositories)
            throws PackageVirtualTraversalException {
        String fullCachePath = getFullCachePath(mergerRequestContext);

        try {
            PackageVirtualMergerWorkItem workItem = new PackageVirtualMergerWorkItem(fullCachePath);

            // The callback receives a collection of work items, not just the one submitted here,
            // and must fill each of them; the queue name comes from the controller, so different
            // controllers can use separate queues.
            workQueueService.executeTaskSyncAndWait(controller.getVirtualMetadataWorkQueueName(), workItem, workItems -> {
                log.debug("Retrieving merged metadata sync for path '{}'", fullCachePath);
                BaseResource res;
                // A traversal failure is caught inside the callback and becomes an unfound
                // resource for every item in the batch, instead of escaping from the queue task.
                try {
                    res = getFromCacheOrCalculate(mergerRequestContext, controller, repositories);
                } catch (PackageVirtualTraversalException e) {
                    log.warn("Failed to calculate merged metadata sync for repo {} cache path {}",
                            mergerRequestContext.getRepoKey(), mergerRequestContext.getCachePath(), e);
                    res = newUnfoundResource(mergerRequestContext);
                }

                log.debug("Retrieving merged metadata from path '{}' for '{}' items", fullCachePath, workItems.size());
                // The one computed resource is shared by reference across all items in the batch.
                for (PackageVirtualMergerWorkItem item : workItems) {
                    item.setResult(res);
                }
            });

            // A null result means the callback never set this item; the cache lookup below is then
            // the remaining source.
            BaseResource result = workItem.getResult();
            if (result != null) {
                return result;
            }

            log.warn("Work queue task completed but result was not set for path '{}', falling back to cache", fullCachePath);
            return getFromCacheOrFail(mergerRequestContext, controller, repositories, 0);
        } catch (WorkQueueException e) {
            // A queue failure is logged and sent to the same cache fallback as a missing result,
            // so it does not reach the caller as a WorkQueueException.
            String msg = String.format("Failed to merge metadata for path '%s' using the work queue '%s'",
                    fullCachePath, controller.getVirtualMetadataWorkQueueName());
            ExceptionLogUtils.debugOrWarn(log, msg, e);
            return getFromCacheOrFail(mergerRequestContext, controller, repositories, 0);
        }
    }

    /**
     * Lombok builds equals and hashCode from the cache path alone, because result is excluded and
     * the superclass is skipped, so two items for the same path are equal before and after a
     * result is set.
     */
    @RequiredArgsConstructor
    @EqualsAndHashCode(callSuper = false)
    protected static class PackageVirtualMergerWorkItem extends WorkItem {

        private final String fullCachePath;
        @Getter
        @Setter
        @EqualsAndHashCode.Exclude
        private BaseResource result;

        /**
         * Uses the cache path as the item's identity, matching the equality rule above.
         */
        @Nonnull
        public final String getUniqueKey() {
            return fullCachePath;
        }
    }
}
