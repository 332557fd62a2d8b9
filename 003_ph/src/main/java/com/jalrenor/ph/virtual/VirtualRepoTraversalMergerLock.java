package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;
import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;
import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Provides strategy for merging metadata resources during the virtual resolution using locking over concurrent requests
 *
 * Locking was introduced to avoid heavy work during concurrent requests, when each of the request, looks for the
 * virtual metadata in the cache, not found the metadata and starts generating it by same way.
 * Locking ensures that only one request of same metadata would pass, while others wait on the lock,
 * until a singled thread that was locked produce the merged result and places it to the cache.
 */
@Slf4j
public class VirtualRepoTraversalMergerLock extends VirtualRepoTraversalMergerBase {
    /**
     * Maximum amount of time (in seconds) to wait on merge lock. If this timeout reached than concurrent requests fails back
     * and ask to try again later.
     */
    public final static String MERGE_LOCK_TIMEOUT_PROP_GLOBAL_KEY = "virtual.repo.metadata.merge.lock.timeout.sec";
    public final static String MERGE_LOCK_TIMEOUT_PROP_REPO_KEY = "virtual.repo.metadata.merge.lock.timeout.sec.%1$s.%2$s";
    public final static int DEFAULT_MERGE_LOCK_TIMEOUT_SEC = 120;

    private final ConflictsGuard<String> guard;

    public VirtualRepoTraversalMergerLock(PackageRepoService repoService, PackageArtifactService downloadService, PackageUploadService uploadService,
            ConflictsGuard<String> guard, ConfProps confProps, ReposItemsThreadLocalCache reposItemsThreadLocalCache, MeterRegistry meterRegistry) {
        super(repoService, downloadService, uploadService, confProps, reposItemsThreadLocalCache, meterRegistry);
        this.guard = guard;
    }

    @Override
    protected BaseResource resolveFromRepositories(VirtualRepoMergerRequestContext mergerRequestContext, PackageVirtualRepoMetadataMergerTraversable<?> controller, List<? extends PackageRepo> repositories) throws PackageVirtualTraversalException {
        // start processing for a virtual metadata file
        final String lockKey = getFullCachePath(mergerRequestContext);
        try {
            log.debug("Trying to lock on key {}", lockKey);
            int timeToLockInSec = getLockTimeInSec(mergerRequestContext);
            boolean locked = guard.tryToLock(lockKey, timeToLockInSec, TimeUnit.SECONDS);
            if (locked) { // if acquired the lock
                try {
                    log.debug("Successfully locked on key {}", lockKey);
                    return getFromCacheOrCalculate(mergerRequestContext, controller, repositories);
                } finally {
                    guard.unlock(lockKey);
                }
            } else { // merge lock is busy
                log.debug("Could not acquire lock on key {}. Searching in virtual cache again.", lockKey);
                return getFromCacheOrFail(mergerRequestContext, controller, repositories, timeToLockInSec);
            }
        } catch (InterruptedException e) {
            return handleMergeInterrupted(mergerRequestContext, lockKey, e);
        }
    }

    @Nonnull
    private BaseResource handleMergeInterrupted(VirtualRepoMergerRequestContext mergerRequestContext, String lockKey, InterruptedException e) throws PackageVirtualTraversalException {
        Thread.currentThread().interrupt();
        log.warn("Failed to wait for merging virtual metadata, repoKey: {}, path: {}", mergerRequestContext.getRepoKey(), mergerRequestContext.getPath(), e);
        BaseResource cachedResource = getInfoFromCache(mergerRequestContext.getRepoKey(), mergerRequestContext.getCachePath());
        if (isAvailable(cachedResource)) {
            log.debug("Returning resource from the virtual cache with the key {}.", lockKey);
            return cachedResource; // if the cached resource is not expired, not blocked and found we can return it right away
        }
        return newUnfoundResource(mergerRequestContext);
    }

    private int getLockTimeInSec(VirtualRepoMergerRequestContext mergerRequestContext) {
        return resolveMergeLockTimeoutSec(repoService.getPackageType(mergerRequestContext.getRepoKey()), mergerRequestContext.getRepoKey());
    }

    /**
     * Reads a few levels of properties for the merge lock timeout
     * @param packageType "package type"
     * @param repoKey "repo key"
     * @return merge lock timeout in seconds
     */
    private int resolveMergeLockTimeoutSec(PackageType packageType, String repoKey) {
        return confProps.getIntValue(String.format(MERGE_LOCK_TIMEOUT_PROP_REPO_KEY, packageType, repoKey), //repo-key specific
                    // package type specific
                    confProps.getIntValue(String.format(MERGE_LOCK_TIMEOUT_PROP_GLOBAL_KEY + ".%1$s", packageType),
                            // global
                            confProps.getIntValue(MERGE_LOCK_TIMEOUT_PROP_GLOBAL_KEY, DEFAULT_MERGE_LOCK_TIMEOUT_SEC)));
    }
}
