package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nonnull;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Represents a Merger strategy for virtual repositories where multiple remote repositories may have the same package.
 */
public interface PackageVirtualRepoMetadataMergerController<T extends PackageMetadataRow> extends PackageVirtualController {

    /**
     * A format pattern whose single argument, %1$s, is filled in per package type to build the
     * property key for the merge lock timeout in seconds.
     */
    String MERGE_LOCK_TIMEOUT_PROP_PACKAGE_KEY = "virtual.repo.metadata.merge.lock.timeout.sec.%1$s";

    /**
     * Implements the logic of reading metadata from an InputStream and creating a list of PackagesMetadataRow from the file.
     * The traverseTree call flow does not expect identical versions on the same element. Thus, a Set implementation is needed.
     * In cases where different packages (.whl and .tgz) are saved on the same folder, the code should be as such:
     * <pre>{@code
     *     Set<T> wheelsPackages;
     *     Set<T> artifactPackages;
     *     Map<String, Set<T>> packageToPackages = new HashMap<>();
     *     packageToPackages.put("pipPackages", wheelsPackages);
     *     packageToPackages.put("artifactPackages", artifactPackages);
     * }
     * </pre>
     *
     * @param inputStream    the metadata InputStream
     * @param virtualRepoKey the virtual repository the package was requested from
     * @param localRepoKey   the physical repository which local cache is queried from
     * @param repo           the current repository that is being processed
     * @return Map of package names to their corresponding versions
     * @throws PackageVirtualTraversalException if an error occurs during extraction
     */
    @Nonnull
    Map<String, LinkedHashSet<T>> extract(InputStream inputStream, String virtualRepoKey, String localRepoKey, PackageRepo repo) throws PackageVirtualTraversalException;

    /**
     * Implements the logic of converting a list of PackagesMetadataRow to an InputStream in order to be saved to disk.
     * @param versionsByName Map of package names to their corresponding versions
     * @return the metadata InputStream
     * @throws PackageVirtualTraversalException if it was unable to convert to InputStream for any reason
     */
    @Nonnull
    InputStream toInputStream(Map<String, PackageMetadataVersionsSet<T>> versionsByName, PackageRequestContext packageRequestContext) throws PackageVirtualTraversalException;

    /**
     * By default the context is used unchanged; implementations may map it to another repository's
     * context before it is used.
     */
    default PackageRequestContext translateRepositoryContext(PackageRequestContext packageRequestContext) {
        return packageRequestContext;
    }

    /**
     * Calculate the cache path to used by the post processes to create two level cache.
     * @param packageRequestContext The request path the cache is meant for
     * @return Cache path candidate for the post process to use
     */
    @Nonnull
    String getCachePath(final PackageRequestContext packageRequestContext);

    /**
     * If invalid, an exception should be raised. Nothing should be returned.
     */
    default void assertValidContext(PackageRequestContext packageRequestContext) throws PackageException {
    }

    /**
     * @return The queue name in which the events will be queued for further processing.
     */
    @Nonnull
    String getVirtualMetadataWorkQueueName() throws PackageVirtualTraversalException;

    /**
     * Whether the thread-local cache is used for the merge.
     * <p>
     * Default value is true.
     * </p>
     */
    @Override
    default boolean shouldUseThreadLocalCache() {
        // Merging reuses the thread-local cache unless an implementation overrides this.
        return true;
    }
}
