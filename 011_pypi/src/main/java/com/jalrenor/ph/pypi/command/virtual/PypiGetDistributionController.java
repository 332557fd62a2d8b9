/*
 * Merges the per-repository PyPI indexes of a virtual repository. Each resolution function from
 * getPackageIndex fetches one repository's index and folds it into mergedIndex. overrideResource
 * then wraps the accumulated result, so the instance keeps state between calls and resolution must
 * finish first.
 */
package com.jalrenor.ph.pypi.command.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import org.talleto.common.resource.BaseResource;

public class PypiGetDistributionController implements PackageVirtualApiResolver {
    private PypiSimpleIndex mergedIndex = null;

    public PackageRepositoryResolutionFunc<PypiRepository, PypiSimpleIndex> getPackageIndex(String packageName) {
        return (packageRepository, realRepo) -> mergePypiPackageIndex(packageRepository.getPackageIndex(realRepo.getKey(), packageName));
    }

    private PypiSimpleIndex mergePypiPackageIndex(PypiSimpleIndex index) {
        // The first index becomes the merged object itself. Later entries are appended to its
        // list, so entries follow resolution order and duplicates are kept.
        if (mergedIndex == null) {
            mergedIndex = index;
        } else {
            mergedIndex.getEntries().addAll(index.getEntries());
        }
        return mergedIndex;
    }

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedPriority;
    }

    @Override
    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        // If no repository was resolved, mergedIndex is still null here.
        return new PackageVirtualResource(mergedIndex, repoKey, requestContext.getPath());
    }
}
