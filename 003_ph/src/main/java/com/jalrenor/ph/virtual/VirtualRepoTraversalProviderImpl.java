/*
 * Builds the two traversal components once, in the constructor, and returns the same instances
 * from every getter call. The resolver is always a VirtualRepoTraversalResolver. The merger is
 * chosen by the configuration flag virtual.traversal.merger.queue.enable: the work-queue merger
 * when the flag reads true, otherwise the lock-based merger. The flag is read only in the
 * constructor, so a later change does not affect an existing provider.
 */
package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerWorkQueueService;

import io.micrometer.core.instrument.MeterRegistry;

import lombok.NonNull;

import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;

/**
 * Default implementation of {@link VirtualRepoTraversalProvider}.
 * <p>
 * This implementation provides traversal components for virtual repository operations:
 * <ul>
 *   <li>{@link VirtualRepoTraversalResolver} - resolves artifacts from virtual repositories</li>
 *   <li>{@link VirtualRepoTraversalMergerBase} - merges resources from multiple repositories</li>
 * </ul>
 */
public class VirtualRepoTraversalProviderImpl implements VirtualRepoTraversalProvider {

    /**
     * Key of the conflicts guard used by the lock based traversal merger.
     */
    public static final String VIRTUAL_VISITOR_GUARD_KEY = "virtual-visitor-guard";

    /**
     * Both fields are final and assigned only in the constructor, so they stay fixed for the
     * provider's lifetime.
     */
    private final VirtualRepoTraversalResolver virtualRepoTraversalResolver;
    private final VirtualRepoTraversalMergerBase virtualRepoTraversalMerger;

    public VirtualRepoTraversalProviderImpl(PackageRepoService repoService,
                                            PackageArtifactService downloadService,
                                            PackageUploadService uploadService,
                                            PackageHandlerConflictsGuardService conflictsGuardService,
                                            ConfProps confProps,
                                            ReposItemsThreadLocalCache reposItemsThreadLocalCache,
                                            MeterRegistry meterRegistry,
                                            PackageHandlerWorkQueueService workQueueService) {

        // The merger is chosen before the resolver is built, and neither construction uses the
        // other.
        this.virtualRepoTraversalMerger = getVirtualRepoTraversalMergerBase(repoService, downloadService, uploadService,
                conflictsGuardService, confProps, reposItemsThreadLocalCache, meterRegistry, workQueueService);
        this.virtualRepoTraversalResolver = new VirtualRepoTraversalResolver(repoService, downloadService,
                uploadService, confProps, reposItemsThreadLocalCache);
    }

    @NonNull
    private VirtualRepoTraversalMergerBase getVirtualRepoTraversalMergerBase(PackageRepoService repoService,
                                                                             PackageArtifactService downloadService,
                                                                             PackageUploadService uploadService,
                                                                             PackageHandlerConflictsGuardService conflictsGuardService,
                                                                             ConfProps confProps, ReposItemsThreadLocalCache reposItemsThreadLocalCache,
                                                                             MeterRegistry meterRegistry, PackageHandlerWorkQueueService workQueueService) {
        // Boolean.TRUE.equals keeps a null return from failing on unboxing and treats it as false;
        // true is passed as the default for the lookup.
        if (Boolean.TRUE.equals(confProps.getBooleanValue("virtual.traversal.merger.queue.enable", true))) {
            // workQueueService is used only on this branch, and conflictsGuardService goes unused
            // here.
            return new VirtualRepoTraversalMergerWorkQueue(repoService, downloadService, uploadService,
                    workQueueService, confProps, reposItemsThreadLocalCache, meterRegistry);
        } else {
            // The guard is looked up once by the fixed key and held by the merger, so all merges
            // through this provider use that one guard; workQueueService goes unused on this
            // branch.
            return new VirtualRepoTraversalMergerLock(repoService, downloadService, uploadService,
                    conflictsGuardService.getConflictsGuard(VIRTUAL_VISITOR_GUARD_KEY),
                    confProps, reposItemsThreadLocalCache, meterRegistry);
        }
    }

    @Override
    public VirtualRepoTraversalMergerBase getVirtualRepoTraversalMerger() {
        return virtualRepoTraversalMerger;
    }

    @Override
    public VirtualRepoTraversalResolver getVirtualRepoTraversalResolver() {
        return virtualRepoTraversalResolver;
    }
}
